/*
 * Setting listing features from text: the text is split on CRLF and each line is trimmed. Undo
 * restores the previous list and a second execute applies the text again.
 */
package com.drametia.atom.shell.command.projectfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.drametia.atom.cost.business.listing.Listing;

/**
 * 设置清单的项目特征：文本按行（CRLF）拆成特征并去掉首尾空白，空文本清空；撤销恢复原特征，重做再设置。
 */
public class ModifyListingFeatureCommandTest {

	@Test
	public void featureTextIsSplitByLineAndUndone() {
		Listing listing = new Listing();
		listing.setFeatures(Arrays.asList("1.土壤类别"));
		// The leading space on the first line and the trailing space on the last must both be
		// removed.
		ModifyListingFeatureCommand command = new ModifyListingFeatureCommand(listing, " 1.土壤类别:三类土\r\n2.弃土运距:5km ");
		command.execute();
		assertEquals(Arrays.asList("1.土壤类别:三类土", "2.弃土运距:5km"), listing.getFeatures());
		command.undo();
		assertEquals(Arrays.asList("1.土壤类别"), listing.getFeatures());
		command.execute();
		assertEquals(2, listing.getFeatures().size());

		// Empty text gives no features; null and an empty list are both accepted.
		new ModifyListingFeatureCommand(listing, "").execute();
		assertTrue(listing.getFeatures() == null || listing.getFeatures().isEmpty());
	}
}
