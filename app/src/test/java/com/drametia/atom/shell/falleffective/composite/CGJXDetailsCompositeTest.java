/*
 * Opens the pump composite in a throwaway shell, selects a pump material, then shows a user option
 * whose operate list is empty. Building the option back from the composite must leave the pump
 * adjustment's coefficient empty, so nothing from the earlier selection is carried into the new
 * option.
 */
package com.drametia.atom.shell.falleffective.composite;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXOption;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 檐高降效：显示一个没有加压水泵的条件后，保存的条件不带上一个条件选的水泵。
 */
public class CGJXDetailsCompositeTest {

	@Test
	public void optionWithoutPumpKeepsNoPumpOfPreviousOption() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CGJXDetailsComposite composite = new CGJXDetailsComposite(shell, SWT.NONE, null, null);
			MaterialDataModel pump = new MaterialDataModel();
			pump.setNumber("6800029");
			composite.insertSelection(pump, null);

			JXOption option = new JXOption();
			option.setOptionName("30m以内");
			option.setUser(true);
			OptionOperate operate = new OptionOperate();
			operate.setOption(option);
			operate.setOperates(new ArrayList<IOperate>());
			composite.setTextValues(operate);

			// The third operate of the rebuilt option is read as the pump adjustment; an empty
			// coefficient shows that the earlier pump was dropped.
			AdjustEffect pumpEffect = (AdjustEffect) composite.buildNewOptoinOperate().getOperates().get(2);
			assertEquals("", pumpEffect.getCoeffcient());
		} finally {
			shell.dispose();
		}
	}
}
