/*
 * A thumbnail tile for one file: a fixed-width white box with the file's large icon centred above
 * its centred, wrapping name. Selection is shown by changing the tile's background colour. Mouse,
 * key and menu calls on the tile are also applied to the icon area, the icon and the name label,
 * so a listener or menu attached once reacts on each of them.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HCLabel;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class AbbreviateIcon extends Composite
{
    /**
     * White from the system colors; used for the inner box and, whatever the selection, for the
     * name label.
     */
    private Color WHITE_COLOR = ResourceManager.getSystemColor(SWT.COLOR_WHITE);

    /**
     * The icon area is WIDTH by HEIGHT pixels, and the surrounding box is 4 pixels wider, 99 in
     * total.
     */
    private int WIDTH = 95;

    private int HEIGHT = 50;

    /** 文件对象包装类 */
    private FileWrapper fileWrapper;

    /** 是否被选中 */
    private boolean selected;

    /** 图标容器 */
    private Composite cmpIcon;

    /** 图标 */
    private Label lblIcon;

    /** 名称标签 */
    private CLabel lblName;

    public AbbreviateIcon(Composite parent, FileWrapper fileWrapper)
    {
        super(parent, SWT.NONE);

        // The wrapper is required because the child widgets read its name and large image during
        // construction.
        if (fileWrapper == null) throw new IllegalArgumentException("参数为null");
        this.fileWrapper = fileWrapper;

        GridLayout glThis = new GridLayout();
        glThis.marginWidth = 0;
        glThis.marginHeight = 0;
        setLayout(glThis);

        createAbbreviateIcon(this);
        // Must run after createAbbreviateIcon, because setSelected goes through the overridden
        // setBackground, which touches the child widgets.
        setSelected(false);
    }

    /**
     * 创建缩略图
     */
    private void createAbbreviateIcon(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout glComposite = new GridLayout();
        glComposite.marginWidth = 0;
        glComposite.marginHeight = 0;
        glComposite.verticalSpacing = 0;
        composite.setLayout(glComposite);
        // A fixed width with natural height, so a long name wraps instead of widening the tile.
        composite.setLayoutData(new GridData(WIDTH + 4, SWT.DEFAULT));
        composite.setBackground(WHITE_COLOR);

        // 缩略图
        cmpIcon = new Composite(composite, SWT.NONE);
        cmpIcon.setLayout(new GridLayout());
        // A fixed 95 by 50 area in which the icon label is centred by its own layout data.
        cmpIcon.setLayoutData(new GridData(WIDTH, HEIGHT));

        lblIcon = new Label(cmpIcon, SWT.NONE);
        lblIcon.setImage(fileWrapper.getLargeImage());
        lblIcon.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

        // 文件名称
        lblName = new HCLabel(composite, SWT.CENTER | SWT.WRAP);
        // Ampersands are doubled so the label shows them literally instead of treating them as
        // mnemonic markers: "A&B" is set as "A&&B" and displays as "A&B".
        lblName.setText(fileWrapper.getName().replaceAll("&", "&&"));
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.verticalAlignment = SWT.TOP;
        lblName.setLayoutData(layoutData);

        // Goes through the overridden setToolTipText, which escapes ampersands and sets the text
        // on the tile, the icon area and the icon.
        setToolTipText(fileWrapper.getName());
    }

    /**
     * 获取该缩略图所代表的文件对象（包装后）
     */
    public FileWrapper getFileWrapper()
    {
        return this.fileWrapper;
    }

    /**
     * 是否被选中
     */
    public boolean isSelected()
    {
        return this.selected;
    }

    /**
     * 设置选中状态
     */
    public void setSelected(boolean selected)
    {
        // Selected tiles use ColorUtils.COLOR_CONTROL_CONTAINER and others use white, applied
        // through the overridden setBackground.
        this.selected = selected;
        if (selected)
        {
            setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);
        }
        else
        {
            setBackground(WHITE_COLOR);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#addMouseListener(org.eclipse.swt.events.MouseListener)
     */
    public void addMouseListener(MouseListener listener)
    {
        // The listener is added to the tile, the icon area and both labels, so events on any of
        // them reach the caller.
        super.addMouseListener(listener);
        cmpIcon.addMouseListener(listener);
        lblIcon.addMouseListener(listener);
        lblName.addMouseListener(listener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#addKeyListener(org.eclipse.swt.events.KeyListener)
     */
    public void addKeyListener(KeyListener listener)
    {
        super.addKeyListener(listener);
        cmpIcon.addKeyListener(listener);
        lblIcon.addKeyListener(listener);
        lblName.addKeyListener(listener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics.Color)
     */
    public void setBackground(Color color)
    {
        // The name label stays white whatever colour is passed, so the selection colour shows
        // around the icon.
        super.setBackground(color);
        cmpIcon.setBackground(color);
        lblIcon.setBackground(color);
        lblName.setBackground(WHITE_COLOR);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#setBackgroundImage(org.eclipse.swt.graphics.Image)
     */
    public void setBackgroundImage(Image image)
    {
        // 忽略背景图片
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#setMenu(org.eclipse.swt.widgets.Menu)
     */
    public void setMenu(Menu menu)
    {
        // One menu is shared by the tile, the icon area and both labels, so a right click on any
        // of them opens it.
        super.setMenu(menu);
        cmpIcon.setMenu(menu);
        lblIcon.setMenu(menu);
        lblName.setMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Control#setToolTipText(java.lang.String)
     */
    public void setToolTipText(String string)
    {
        // Escaped here so every caller's text shows ampersands literally; the name label gets no
        // tooltip.
        string = string.replaceAll("&", "&&");
        super.setToolTipText(string);
        cmpIcon.setToolTipText(string);
        lblIcon.setToolTipText(string);
    }
}
