/*
 * Shows a folder's files as a grid of icon widgets inside a scrolling panel. A RowLayout wraps the
 * icons into rows, so the panel scrolls vertically as the list grows. refreshFiles throws away the
 * old icons and builds one AbbreviateIcon per FileWrapper, each with its own menu, mouse handler
 * and key handler. The selection lives in selectedIcons, which is kept in step with each icon's
 * selected flag. A click on blank space clears the selection. Every resize updates the cached
 * size, which sets the wrap width and the scroll minimum.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.windowsexplorer.util.AbbreviateIcon;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.ViewerType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class AbbreviateComposite extends AbstractViewerComposite {
    
    /**
     * Icons currently marked selected, and the only source for getSelectedFiles. Every change to
     * an icon's selected flag goes through addSelectedIcon or deselectAll, so the list and the
     * flags stay in agreement.
     */
    private List<AbbreviateIcon> selectedIcons = new ArrayList<AbbreviateIcon>();
    private ScrolledComposite scrollComposite;
    private HComposite iconComposite;
    /**
     * Last known size of this composite. setMinSizeOfScrollComposite reads it, so it must be
     * non-null before that method first runs.
     */
    private Point size;
    
    /**
     * Constructor of AbbreviateComposite
     * 
     * @param viewerHolder
     */
    public AbbreviateComposite(ViewerHolderComposite viewerHolder) {
        super(viewerHolder);
        
        final GridLayout gdThis = new GridLayout();
        {
            gdThis.marginWidth = 0;
            gdThis.marginHeight = 0;
        }
        setLayout(gdThis);
        
        // Read here, before any resize event, because createScrolledComposite below already calls
        // setMinSizeOfScrollComposite. A fresh SWT control normally reports 0 by 0 at this point.
        size = getSize();
        addControlListener(new ControlAdapter() {
            
            @Override
            public void controlResized(ControlEvent e) {
                size = getSize();
                setMinSizeOfScrollComposite();
            }
        });
        
        // Must follow the size assignment above, since building the panel reads size.x.
        createScrolledComposite(this);
    }
    
    private void createScrolledComposite(Composite parent) {
        scrollComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        {
            // Expanding both ways makes the content fill the viewport whenever the viewport is
            // larger than the minimum size. Scrollbars show only when the viewport is smaller.
            scrollComposite.setExpandHorizontal(true);
            scrollComposite.setExpandVertical(true);
            scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        
        iconComposite = new HComposite(scrollComposite, SWT.NONE);
        scrollComposite.setContent(iconComposite);
        // setIconComposite uses the iconComposite field as the menu's parent, so the field has to
        // be assigned first.
        setIconComposite(iconComposite);
        setMinSizeOfScrollComposite();
    }
    
    private void setIconComposite(final Composite composite) {
        final RowLayout rlIconComposite = new RowLayout(SWT.HORIZONTAL);
        {
            // With no fixed width, RowLayout wraps icons onto a new row once the width hint is
            // used up.
            rlIconComposite.marginWidth = 20;
            rlIconComposite.marginHeight = 10;
            rlIconComposite.spacing = 20;
        }
        composite.setLayout(rlIconComposite);
        
        final Color background = ResourceManager.getSystemColor(SWT.COLOR_WHITE);
        composite.setBackground(background);
        
        // The panel's own menu carries viewer-level items. It applies to blank space, while each
        // icon gets its own file menu.
        Menu menu = new Menu(iconComposite);
        {
            viewerHolder.createViewerMenu(menu);
            menu.addMenuListener(viewerHolder.buildViewerMenuListener(menu));
        }
        composite.setMenu(menu);
        
        // Icons have their own mouse handlers, so this one fires only for presses on empty panel
        // space.
        composite.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseDown(MouseEvent event) {
                deselectAll();
            }
        });
    }
    
    private void setMinSizeOfScrollComposite() {
        // For a composite 600 pixels wide, the icons are laid out against a 575-pixel hint. The
        // resulting height becomes the scroll minimum, so rows wrap to the width and only vertical
        // scrolling is needed.
        final int width = size.x - 25;
        final Point minSize = iconComposite.computeSize(width, SWT.DEFAULT);
        scrollComposite.setMinSize(minSize);
    }
    
    /**
     * A null list leaves the panel empty.
     */
    private void createAbbreviateIcons(List<FileWrapper> fileWrappers) {
        if (fileWrappers != null) {
            for (final FileWrapper file : fileWrappers) {
                // Each icon becomes a child of iconComposite, which is how disposeAbbreviateIcons
                // and deselectAll find it later.
                final AbbreviateIcon abbreviateIcon = new AbbreviateIcon(iconComposite, file);
                
                final Menu menu = new Menu(abbreviateIcon);
                abbreviateIcon.setMenu(menu);
                viewerHolder.createFileMenu(menu);
                
                //关联插件
                BaseUIFuncExtendUtil.buildGridPopMenu(menu,this,this.getClass().getName()) ;
                
                abbreviateIcon.addMouseListener(new MouseAdapter() {
                    
                    @Override
                    public void mouseDown(MouseEvent e) {
                        // Left button: make this the only selected icon and push its file to the
                        // filename field.
                        if (e.button == 1) {
                            setSelectedIcon(abbreviateIcon);
                            setFilename(abbreviateIcon.getFileWrapper().getFile());
                        }
                        // Right button: keep an existing selection of this icon, otherwise select
                        // it. The menu status is then set for this icon's file. The filename field
                        // is not updated here.
                        if (e.button == 3) {
                            if (!abbreviateIcon.isSelected()) {
                                setSelectedIcon(abbreviateIcon);
                            }
                            
                            viewerHolder.setViewerMenuStatus(abbreviateIcon.getMenu(), abbreviateIcon.getFileWrapper());
                        }
                    }
                    
                    @Override
                    public void mouseDoubleClick(MouseEvent e) {
                        // The first press of a left-button double-click has already selected this
                        // icon, so the base class sees exactly one selected file.
                        openSelectedFileOrFolder();
                    }
                });
                
                abbreviateIcon.addKeyListener(new KeyListener() {
                    
                    @Override
                    public void keyReleased(KeyEvent e) {
                    }
                    
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // The icon gets focus when selected, so Delete reaches this listener for
                        // the selected icon.
                        if (e.character == SWT.DEL) {
                            viewerHolder.doingDelete();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Disposes every child, which means every icon. refreshFiles clears selectedIcons first, so
     * the list holds no disposed icons afterwards.
     */
    private void disposeAbbreviateIcons() {
        final Control[] controls = iconComposite.getChildren();
        if (controls != null) {
            for (final Control control : controls) {
                control.dispose();
            }
        }
    }
    
    /**
     * Clears first and then adds, so in this class at most one icon is ever selected.
     */
    private void setSelectedIcon(final AbbreviateIcon selectedIcon) {
        deselectAll();
        addSelectedIcon(selectedIcon);
    }
    
    private void addSelectedIcon(final AbbreviateIcon selectedIcon) {
        // Null icons and already-selected icons are skipped, so the list never holds duplicates.
        if (selectedIcon != null && !selectedIcon.isSelected()) {
            selectedIcons.add(selectedIcon);
            selectedIcon.setSelected(true);
            // Focus moves to the icon so its key listener receives Delete.
            selectedIcon.setFocus();
        }
    }
    
    private void deselectAll() {
        selectedIcons.clear();
        
        Control[] controls = iconComposite.getChildren();
        if (controls != null) {
            for (Control control : controls) {
                // The cast relies on every child of iconComposite being an AbbreviateIcon. Only
                // createAbbreviateIcons adds children here.
                final AbbreviateIcon abbreviateIcon = (AbbreviateIcon) control;
                abbreviateIcon.setSelected(false);
            }
        }
    }
    
    /**
     * The order matters. Deselecting runs while the old icons still exist, then they are disposed
     * and rebuilt. Layout runs before the scroll minimum is recomputed, so the scrollbars match
     * the new icon count.
     */
    @Override
    protected void refreshFiles(List<FileWrapper> fileWrappers) {
        deselectAll();
        disposeAbbreviateIcons();
        createAbbreviateIcons(fileWrappers);
        iconComposite.layout();
        setMinSizeOfScrollComposite();
    }
    
    @Override
    public List<FileWrapper> getSelectedFiles() {
        // Returns null rather than an empty list when nothing is selected. getSelectedCount turns
        // that into 0.
        if (!selectedIcons.isEmpty()) {
            List<FileWrapper> files = new ArrayList<FileWrapper>();
            for (final AbbreviateIcon abbreviateIcon : selectedIcons) {
                files.add(abbreviateIcon.getFileWrapper());
            }
            
            return files;
        }
        
        return null;
    }
    
    @Override
    protected ViewerType getViewerType() {
        return ViewerType.ABBREVIATE;
    }
    
}
