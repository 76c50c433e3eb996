/*
 * Edits a list of name/id string pairs in a grid. Each Tuple in the Tuples input is one row, and a
 * blank TupleCreator row at the end lets the user type a new pair in place. The content provider
 * builds the rows, and the registered data viewers map the "name" column to each pair's left value
 * and "id" to its right. The add and delete buttons change the same Tuples object that the viewer
 * holds as its input. History pairs are read once at construction, handed to every
 * AddPersonDialog, and merged with the current pairs by saveHistoryData.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.cost.extend.AccessControl.AuthorizedPersonManager;
import com.drametia.atom.shell.comm.inf.IAddAuthorizedPerson;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.TupleCreator;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AuthorizedPersonCmp extends BaseGridComposite implements IAddAuthorizedPerson {
	/**
	 * Loaded once in the constructor and never reassigned. It may be null or empty, and
	 * saveHistoryData handles both cases.
	 */
	private Tuples<String, String> historyData;

	public AuthorizedPersonCmp(Composite parent, int style) {
		super(parent, "addAuthorizedScheme.xml", style);
		historyData = AuthorizedPersonManager.readHistoryData();
	}

	@Override
	public void setDataViewer() {
		// Rows for existing pairs: "name" reads and writes the left value, "id" the right. Any
		// other field falls through to the base viewer.
		columnGenerator.registDataViewer(Tuple.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String field) {
				if (obj instanceof Tuple<?, ?>) {
					@SuppressWarnings("unchecked")
					Tuple<String, String> bone = (Tuple<String, String>) obj;
					if ("name".equals(field)) {
						return bone.left();
					} else if ("id".equals(field)) {
						return bone.right();
					}
				}
				return super.getFieldValue(obj, field);
			}

			@Override
			public RefreshType setFieldValue(Object obj, String field, Object value) {
				if (obj instanceof Tuple<?, ?>) {
					// A value that is not a String is dropped with NONE before the base viewer is
					// called. Empty strings are still accepted for existing rows, unlike the
					// creator row below.
					if (!(value instanceof String)) {
						return RefreshType.NONE;
					}
					@SuppressWarnings("unchecked")
					Tuple<String, String> bone = (Tuple<String, String>) obj;
					if ("name".equals(field)) {
						bone.setLeft((String) value);
					}
					if ("id".equals(field)) {
						bone.setRight((String) value);
					}
				}
				return super.setFieldValue(obj, field, value);
			}
		});
		// The trailing creator row. A non-empty name or id is written into the creator's blank
		// pair, and that pair is added to the owning Tuples, so it becomes a real row on the next
		// refresh.
		columnGenerator.registDataViewer(TupleCreator.class, new EasyDataViewer() {
			@SuppressWarnings("unchecked")
			@Override
			public RefreshType setFieldValue(Object obj, String field, Object value) {
				if (obj instanceof TupleCreator<?, ?>) {
					// Empty or null text is ignored, so clicking into the blank row and leaving it
					// adds no empty pair.
					if (!(value instanceof String) || StringUtil.isStringEmptyOrNull((String) value)) {
						return RefreshType.NONE;
					}
					TupleCreator<String, String> creator = (TupleCreator<String, String>) obj;
					Tuples<String, String> owner = creator.getOwner();
					boolean noOwner = owner == null;
					// A null owner comes from the content provider's fallback, used when the
					// viewer input is not a Tuples. A fresh Tuples is made here and installed as
					// the input below, so the typed pair is kept.
					if (noOwner) {
						owner = Tuples.create();
					}
					if ("name".equals(field)) {
						creator.getElement().setLeft((String) value);
						owner.addTuple(creator.getElement());
					}
					if ("id".equals(field)) {
						creator.getElement().setRight((String) value);
						owner.addTuple(creator.getElement());
					}
					if (noOwner) {
						gridTreeViewer.setInput(owner);
					}
				}
				return super.setFieldValue(obj, field, value);
			}
		});
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				if (input instanceof Tuples<?, ?>) {
					@SuppressWarnings("unchecked")
					Tuples<String, String> person = (Tuples<String, String>) input;
					List<Tuple<String, String>> tuples = person.getTuples();
					// One slot more than the pairs. For example, two pairs give three rows, where
					// indexes 0 and 1 are the pairs and index 2 is a creator sharing this Tuples
					// as its owner.
					Object[] data = new Object[tuples.size() + 1];
					for (int i = 0; i < tuples.size(); i++) {
						data[i] = tuples.get(i);
					}
					data[tuples.size()] = new TupleCreator<String, String>(person, new Tuple<String, String>("", ""));
					return data;
				}
				// Used for a null or non-Tuples input: only a creator row with no owner is shown.
				return new Object[] { new TupleCreator<String, String>(null, new Tuple<String, String>("", "")) };
			}
		});
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		// Two columns, so the add and delete buttons sit side by side.
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		WidgetFactory.createButton(composite, "新增", buildAddListener());
		WidgetFactory.createButton(composite, "删除", buildDelListener());
		return composite;
	}

	private SelectionListener buildDelListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDeleteItem();
			}
		};
	}

	/**
	 * Guards run in order: nothing selected, only the creator row selected, or no pairs in the
	 * input each show a message and stop. Only after the user confirms are the selected pairs
	 * removed.
	 */
	protected void doDeleteItem() {
		GridItem[] selections = grid.getSelection();
		if (CollectionUtil.isEmpty(selections)) {
			openInformation("没有选中可删除的对象");
			return;
		}
		// Only a single selection is checked for the creator row. In a multi-selection the creator
		// passes this guard and is skipped by the instanceof test in the loop.
		if (selections.length == 1) {
			GridItem gridItem = selections[0];
			Object data = gridItem.getData();
			if (data instanceof TupleCreator<?, ?>) {
				openInformation("没有可删除的对象");
				return;
			}
		}
		Tuples<String, String> input = getInput();
		if (input == null || input.isEmpty()) {
			openInformation("没有选中可删除的对象");
			return;
		}

		if (!openConfirm("确定删除选中对象？")) {
			return;
		}
		for (GridItem gridItem : selections) {
			Object data = gridItem.getData();
			if (data instanceof Tuple<?, ?>) {
				@SuppressWarnings("unchecked")
				Tuple<String, String> tuple = (Tuple<String, String>) data;
				input.removeTuple(tuple);
			}
		}
		// Clears the selection, then refreshes so the rows are rebuilt from the shortened Tuples,
		// with a new creator row at the end.
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

	private SelectionListener buildAddListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddItem();
			}
		};
	}

	protected void doAddItem() {
		AddPersonDialog dialog = new AddPersonDialog(getShell(), this, historyData);
		// Only OK adds a pair; cancelling leaves the grid as it was.
		if (dialog.open() == Dialog.OK) {
			String name = dialog.getName();
			String sno = dialog.getSno();
			addItem(name, sno);
		}
	}

	/**
	 * Creates the Tuples when the viewer has no Tuples input. setInput then makes sure the viewer
	 * holds that object before the refresh.
	 */
	public void addItem(String name, String sno) {
		Tuples<String, String> input = getInput();
		if (input == null) {
			input = Tuples.create();
		}
		input.add(name, sno);
		gridTreeViewer.setInput(input);
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

	/**
	 * Returns null when the input is not a Tuples, including before any input is set, so callers
	 * must check for it.
	 */
	public Tuples<String, String> getInput() {
		Object input = gridTreeViewer.getInput();
		if (input instanceof Tuples<?, ?>) {
			@SuppressWarnings("unchecked")
			Tuples<String, String> tuples = (Tuples<String, String>) input;
			return tuples;
		}
		return null;
	}

	/**
	 * Builds the pair list to keep as history but stores nothing itself. No history returns the
	 * current pairs, which may be null. History with no current pairs returns null. Otherwise it
	 * returns the history followed by each current pair not already present. Example: history
	 * {(A,1)} and current {(A,1),(B,2)} give {(A,1),(B,2)}.
	 */
	public Tuples<String, String> saveHistoryData() {
		Tuples<String, String> curTuples = getInput();
		if (historyData == null || historyData.isEmpty()) {
			return curTuples;
		}
		if (curTuples == null || curTuples.isEmpty()) {
			return null;
		}

		Tuples<String, String> result = Tuples.create();
		result.addTupleAll(historyData);
		// Each current pair is compared only against the history, not against the other current
		// pairs. Two equal current pairs missing from the history are therefore both added.
		for (Tuple<String, String> tuple : curTuples) {
			boolean find = false;
			for (Tuple<String, String> data : historyData) {
				if (this.sameItem(data, tuple)) {
					find = true;
					break;
				}
			}
			if (!find) {
				result.add(tuple.left(), tuple.right());
			}
		}
		return result;
	}

	/**
	 * Two pairs match only when both the left and right values match by StringUtil.sameStr.
	 */
	private boolean sameItem(Tuple<String, String> data, Tuple<String, String> tuple) {
		if (StringUtil.sameStr(data.left(), tuple.left())
				&& StringUtil.sameStr(data.right(), tuple.right())) {
			return true;
		}
		return false;
	}
}
