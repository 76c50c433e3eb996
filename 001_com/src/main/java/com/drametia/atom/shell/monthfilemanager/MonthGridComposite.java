/*
 * Shows report-period rows in a checkable grid with a bottom toolbar of three selection links and
 * a page bar. It answers the download dialog's questions about which rows are checked and which
 * already exist locally. Columns come from a stored scheme file, and the rows are
 * ReportPeriodDataModel objects taken from a list set elsewhere as the viewer's input. The grid
 * item's check box is read by hasDownLoadFile and getSelectionCode, while the model's selected
 * flag is written by the selection listener and the toolbar links. The downloaded mark is the
 * model's remark, set by remarkLocalFile from files in the month-file directory and cleared by
 * removeLocalFile.
 */
package com.drametia.atom.shell.monthfilemanager;

import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.pagebar.PageBarComposite;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class MonthGridComposite extends Composite {
    //	表格视图
    private GridTreeViewer gridViewer;
    private Grid grid;
    //	翻页条
    private PageBarComposite pageBarComposite;
    private Composite toolBar;
    private boolean hasSelected;

    public void setSelected(boolean exitSelection) {
        hasSelected = exitSelection;
    }

    public PageBarComposite getPageBarComposite() {
        return pageBarComposite;
    }

    // 列模式文件
    private final String LAYOUT_FILE = "monthFileScheme.xml";// "monthFileScheme.xml";

    /**
     * 判断选中项中是否有已下载的文件
     *
     * @param extendName
     * @return -1：未选择；0：选中项均未下载；1：选中项中有已下载的文件
     */
    public int hasDownLoadFile(String extendName) {
        // Scans the items in grid order and returns 1 at the first checked row whose remark is the
        // downloaded text, also setting hasSelected. A checked row without that remark sets 0 and
        // the scan continues. With no items, or none checked, the result stays -1. Example:
        // checked rows (not downloaded, downloaded) give 0 and then 1, which is returned at once.
        int index = -1;
        GridItem[] items = gridViewer.getGrid().getItems();
        if (items != null && items.length > 0) {
            for (GridItem item : items) {
                if (item.getChecked()) {
                    ReportPeriodDataModel data = (ReportPeriodDataModel) item.getData();
                    if ("已下载".equals(data.getRemark())) {
                        hasSelected = true;
                        index = 1;
                        return index;
                    } else
                        index = 0;
                }
            }
        }
        return index;
    }

    /**
     * Create the composite.
     */
    public MonthGridComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FormLayout());

        //工具栏
        toolBar = new Composite(this, SWT.BORDER);
        toolBar.setLayout(new GridLayout(4, false));
        FormData data = new FormData();
        data.bottom = new FormAttachment(100);
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        toolBar.setLayoutData(data);

        buildGridToolBar(toolBar);


        //表格
        gridViewer = new GridTreeViewer(this, SWT.BORDER);
        grid = gridViewer.getGrid();

        FormData formData = new FormData();
        // The toolbar is created before the grid because this attachment needs it; the grid then
        // fills everything above the toolbar.
        formData.bottom = new FormAttachment(toolBar, 0, SWT.TOP);
        formData.top = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.left = new FormAttachment(0);
        grid.setLayoutData(formData);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(true);//true：后面的表格进行编辑的时候，不用先选择行了，可直接编辑

        // A check-box click copies the item's new checked state into the row model's selected
        // flag, and any other row selection clears that flag. Events whose data is not a GridItem
        // are ignored.
        grid.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (event.data == null) return;
                if (event.data instanceof GridItem) {
                    GridItem gridItem = (GridItem) event.data;
                    if (event.detail == SWT.CHECK)//表格选择框
                    {
                        Object data = gridItem.getData();
                        if (data != null && data instanceof ReportPeriodDataModel) {
                            ((ReportPeriodDataModel) data).setSelected(gridItem.getChecked());
                        }
                    } else {
                        Object data = gridItem.getData();
                        if (data != null && data instanceof ReportPeriodDataModel) {
                            ((ReportPeriodDataModel) data).setSelected(false);
                        }
                    }
                }
            }
        });

        //		列属性处理
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // The column layout is read from the scheme file before the generator builds the columns;
        // rows of ReportPeriodDataModel are drawn through the EasyDataViewer registered for that
        // class.
        GridProperty gridProperty = columnPersist.readScheme(LAYOUT_FILE);

        //		表格列生成器
        ColumnGenerator generator = new ColumnGenerator(gridViewer, gridProperty);
        generator.registDataViewer(ReportPeriodDataModel.class, new EasyDataViewer());

        generator.generateColumns();

        // Rows appear only once a list is set as input; remarkLocalFile and removeLocalFile later
        // cast that input to List<ReportPeriodDataModel>, so it must be such a list.
        gridViewer.setContentProvider(new ViewContentProvider());
    }

    @Override
    public void layout() {
        super.layout();
    }

    /**
     * 构造表格工具
     *
     * @param parent
     */
    private void buildGridToolBar(Composite parent) {
        //		反向选择
        Link lnkSelectReverse = new Link(parent, SWT.NONE);
        // The toolbar's GridLayout has four columns: one for each of the three links, and one for
        // the page bar, which takes the spare width and sits at the right end.
        lnkSelectReverse.setText("<a>反向选择</a>");
        GridData data = new GridData();
        data.verticalIndent = 3;
        lnkSelectReverse.setLayoutData(data);
        lnkSelectReverse.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                //反选
                selectReverse();
            }
        });
        //		取消选择
        Link lnkSelectNone = new Link(parent, SWT.NONE);
        lnkSelectNone.setText(" <a>取消选择</a> ");
        GridData selectNoneData = new GridData();
        selectNoneData.verticalIndent = 3;
        lnkSelectNone.setLayoutData(selectNoneData);
        lnkSelectNone.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                //取消选择
                selectNone();
            }
        });
        //		全部选择
        Link lnkSelectAll = new Link(parent, SWT.NONE);
        lnkSelectAll.setText("<a>选择全部</a> ");
        GridData selectAllData = new GridData();
        selectAllData.verticalIndent = 3;
        lnkSelectAll.setLayoutData(selectAllData);
        lnkSelectAll.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                //全部选择
                selectAll();
            }
        });
        //		翻页条
        pageBarComposite = new PageBarComposite(parent, SWT.NONE);
        GridData pageBarData = new GridData();
        pageBarData.grabExcessHorizontalSpace = true;
        pageBarData.horizontalAlignment = GridData.END;
        pageBarComposite.setLayoutData(pageBarData);
    }

    /**
     * 全部选择
     */
    private void selectAll() {
        // Each item's data is cast to ReportPeriodDataModel, and only the models' selected flag is
        // set before the viewer is refreshed; an empty grid skips the refresh.
        GridItem[] items = gridViewer.getGrid().getItems();
        if (items != null && items.length > 0) {
            for (GridItem item : items) {
                ReportPeriodDataModel data = (ReportPeriodDataModel) item.getData();
                data.setSelected(true);
            }
            gridViewer.refresh();
        }
    }

    /**
     * 取消选择
     */
    private void selectNone() {
        GridItem[] items = gridViewer.getGrid().getItems();
        if (items != null && items.length > 0) {
            for (GridItem item : items) {
                ReportPeriodDataModel data = (ReportPeriodDataModel) item.getData();
                data.setSelected(false);
            }
            gridViewer.refresh();
        }
    }

    /**
     * 反向选择
     */
    private void selectReverse() {
        GridItem[] items = gridViewer.getGrid().getItems();
        if (items != null && items.length > 0) {
            for (GridItem item : items) {
                ReportPeriodDataModel data = (ReportPeriodDataModel) item.getData();
                // Each row flips on its own, so rows selected as (yes, no, yes) become (no, yes,
                // no).
                boolean flag = !data.getSelected();
                data.setSelected(flag);
            }
            gridViewer.refresh();
        }
    }

    public GridTreeViewer getGridViewer() {
        return gridViewer;
    }

    /**
     * 遍历当前目录已下载到本地的文件与所有的文件遍历比较，若相同，则标记“已下载”
     *
     * @param extendName 格式文件类型
     */
    public Object remarkLocalFile(String extendName) {
        // For each row, every local file name is cut at the first occurrence of extendName and
        // compared with the row name, and a match sets the downloaded remark. Example: local file
        // "abc.zhj" gives "abc", so the row named abc is marked. Rows without a match keep their
        // old remark. The same input object is returned, left unchanged when the input is null or
        // empty or the directory cannot be listed.
        Object data = gridViewer.getInput();
        if (data != null) {
            List<ReportPeriodDataModel> curDataList = (List<ReportPeriodDataModel>) data;
            if (curDataList.size() > 0) {
                File[] locFiles = getLocalFile(extendName);
                if (locFiles == null) return data;
                for (ReportPeriodDataModel dataModel : curDataList) {
                    for (File f : locFiles) {
                        String fileName = f.getName().substring(0, f.getName().indexOf(extendName));
                        if (dataModel.getName().equals(fileName))
                            dataModel.setRemark("已下载");
                    }
                }
            } else return data;
        } else return data;
        return data;
    }

    /**
     * 清除所有项的下载标记
     */
    public Object removeLocalFile() {
        // Clears the remark on every row and returns the same list, so hasDownLoadFile finds no
        // downloaded rows until remarkLocalFile runs again.
        Object data = gridViewer.getInput();
        if (data != null) {
            List<ReportPeriodDataModel> curDataList = (List<ReportPeriodDataModel>) data;
            if (curDataList.size() > 0) {
                for (ReportPeriodDataModel dataModel : curDataList) {
                    dataModel.setRemark("");
                }
            } else return data;
        } else return data;
        return data;
    }

    /**
     * 获取本地信息价目录下指定后缀的文件
     *
     * @param extendName 文件后缀名
     */
    private File[] getLocalFile(final String extendName) {
        // Creates the directory when it is missing, then keeps the entries whose full path
        // contains extendName after its first character, so a name like "abc.zhj.bak" matches too.
        // listFiles gives null when the directory cannot be read.
        String filePath = SystemPathInfo.getMonthFilePath();//取指定目录文件列表
        File f = new File(filePath);
        if (!f.exists() || !f.isDirectory()) f.mkdirs();
        File[] files = f.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.getPath().indexOf(extendName) > 0) return true;
                else return false;
            }
        });
        return files;
    }

    /**
     * Collects the checked rows keyed by id. With flag true every checked row is taken; with flag
     * false the rows whose remark is the downloaded text are skipped. When rows share an id, only
     * the last one in grid order is kept. An empty grid yields an empty map, never null.
     */
    public HashMap<Long, ReportPeriodDataModel> getSelectionCode(boolean flag) {
        HashMap<Long, ReportPeriodDataModel> selectItems = new HashMap<Long, ReportPeriodDataModel>();
        GridItem[] items = gridViewer.getGrid().getItems();
        if (items != null && items.length > 0) {
            for (GridItem item : items) {
                if (item.getChecked()) {
                    ReportPeriodDataModel data = (ReportPeriodDataModel) item.getData();
                    if (!flag) {
                        if (!"已下载".equals(data.getRemark()))
                            selectItems.put(data.getId(), data);
                    } else
                        selectItems.put(data.getId(), data);
                }
            }
            return selectItems;
        } else return selectItems;
    }
}
