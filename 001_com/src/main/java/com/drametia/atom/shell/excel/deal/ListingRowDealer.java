/*
 * Builds Listing objects from listing rows in two phases. dealRow reads code, name, unit and
 * quantity expression from the context's column indexes. It sets the level one below the current
 * caption, runs the optional pre-setters for the feature, control price and control total columns,
 * and adds the listing to the context. dealAllDataGot later runs the post-handler chain on every
 * collected listing. That chain is requested in the order: code width, sub-code lookup, feature
 * split from name, quantity from quota, ListingUtil features. Which setters and handlers take part
 * is decided once, from the config, in the constructor.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.ChainBuilder;
import com.drametia.atom.shell.excel.FeatureUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.ImportField;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ListingRowDealer implements IRowDealer {
    private List<AbstractPropertSetter>  preSetters;
    private List<IPropertyHandler>       postHandlers;

    /**
     * Post handlers applied per listing in dealAllDataGot, after all rows have been read.
     */
    private static enum Handler implements IPropertyHandler {
        CODE_WITDH11_HANDLER {
            private final int WIDTH = 11;

            public void handle(Listing listing) {
                String code = listing.getCode();
                // A code of exactly 11 characters gets a leading "0", making 12; for example
                // "10101001001" becomes "010101001001". Other lengths are left alone.
                if (code.length() == WIDTH) {
                    listing.setCode("0" + code);
                }
            }
        }, FEATURE_SPLIT_FROM_NAME_HANDLER {
            @Override
            public void handle(Listing listing) {
                String name = listing.getName(); //按名称中的两个空格或换行分割出特征，可能会有误差
                // A double space wins over a newline even when the newline comes earlier. The new
                // name is everything before the separator, and the feature text keeps the
                // separator. Example: "Brick wall  M5 mortar" becomes the name "Brick wall" and
                // the feature text "  M5 mortar". A name with neither separator stays unchanged.
                int splitIndex = name.indexOf("  ");
                if (splitIndex < 0) {
                    splitIndex = name.indexOf("\n");
                }
                if (splitIndex >= 0) {
                    String newname = name.substring(0, splitIndex);
                    String feature = name.substring(splitIndex);
                    String[] features = FeatureUtil.extractFeatures(feature);
                    FeatureUtil.setListingFeature(listing, features, 0);
                    listing.setName(newname);
                }
            }
        }, LISTING_FEATURE_HANDLER {
            @Override
            public void handle(Listing listing) {
                ListingUtil.setListingFeature(listing);
            }
        }, LISTING_QTY_HANDLER {
            @Override
            public void handle(Listing listing) {
                //数量为0且只有一个定额时，取该定额的数量表达式
                List<Quota> quotas = listing.getChildrenByClass(Quota.class);
                double qty = listing.getQty();
                // Only an exact 0.0 quantity counts; with no quota or with two or more quotas the
                // expression stays as read from the row.
                if (qty == 0.0 && !CollectionUtil.isEmpty(quotas) && quotas.size() == 1) {
                    Quota quota = quotas.get(0);
                    listing.setQtyExpr(quota.getQtyExprStr());
                    return;
                }
            }
        };
    }

    public ListingRowDealer(SpecialExcelImportConfig config, List<CellDescriptor> descriptors) {
        preSetters = buildSetters(config, descriptors);
        postHandlers = buildHandlers(config);
    }

    private List<IPropertyHandler> buildHandlers(SpecialExcelImportConfig config) {
        ChainBuilder<IPropertyHandler> builder = ChainBuilder.create();
        // SubCodeHandler and LISTING_FEATURE_HANDLER are mustHave. Feature splitting is tied to
        // !isImportFeature, while the feature setter is tied to isImportFeature, so the name split
        // and the feature column are never both requested. The SubCodeHandler instance, with its
        // caches, lives as long as this dealer.
        return builder.mayHave(Handler.CODE_WITDH11_HANDLER, config.isFixWidth11Listing()).mustHave(new SubCodeHandler(config.isAutoSetSubCode()))
        .mayHave(Handler.FEATURE_SPLIT_FROM_NAME_HANDLER, !config.isImportFeature()).mayHave(Handler.LISTING_QTY_HANDLER, config.isSetListingQtyByQuota()).mustHave(Handler.LISTING_FEATURE_HANDLER).chain();
    }

    private List<AbstractPropertSetter> buildSetters(SpecialExcelImportConfig config, List<CellDescriptor> descriptors) {
        ChainBuilder<AbstractPropertSetter> builder = new ChainBuilder<AbstractPropertSetter>();
        // Descriptors are used only to find these column indexes; a negative index makes the
        // setter do nothing.
        int featureIndex = HSSFUtil.getPropertyIndex(ImportField.FEATURE, descriptors);
        int ctrlPriceIndex = HSSFUtil.getPropertyIndex(ImportField.CTRL_PRICE, descriptors);
        int ctrlTotalIndex = HSSFUtil.getPropertyIndex(ImportField.CTRL_TOTAL, descriptors);
        return builder.mayHave(new FeaturePropertySetter(featureIndex), config.isImportFeature()).mayHave(new CtrlPricePropertySetter(ctrlPriceIndex), config.isImportCtrlPrice()).mayHave(new CtrlTotalPricePropertSetter(ctrlTotalIndex), config.isImportCtrlTotal()).chain();
    }

    @Override
    public void dealRow(Row row, SheetContext context) {
        // The code alone is read with getNumberCellValue and trimmed, so the post handlers see a
        // trimmed code.
        String listingCode = HSSFUtil.getNumberCellValue(row, context.getCodeIndex()).trim();
        Listing listing = new Listing();
        listing.expand(false);// 默认不展开
        listing.setName(HSSFUtil.getCellValueAsString(row, context.getNameIndex()));
        listing.setCalcUnit(HSSFUtil.getCellValueAsString(row, context.getUnitIndex()));
        listing.setCode(listingCode);
        // getQty in LISTING_QTY_HANDLER is read later, after this expression has been set.
        listing.setQtyExpr(HSSFUtil.getCellValueAsString(row, context.getQtyIndex()));
        Caption currentCaption = context.getCurrentCaption();
        // Without a current caption the listing keeps its default level.
        if (currentCaption != null) {
            listing.setLevel(currentCaption.getLevel() + 1);
        }
        // Pre-setters run per row in chain order because they need the raw row cells, which are
        // gone by dealAllDataGot.
        for (AbstractPropertSetter setter : preSetters) {
            setter.invoke(row, listing, context);
        }
        // Post handlers do not run here; they wait until all listings are collected.
        context.addListing(listing);

    }

    public void dealAllDataGot(SheetContext context) {
        List<Listing> items = context.getListings();
        for (Listing item : items) {
            // Each listing passes through every handler in chain order before the next listing
            // starts.
            for (IPropertyHandler handler : postHandlers) {
                handler.handle(item);
            }
        }
    }

    /**
     * invoke does the guarding: it returns when the column index is negative or the cell is
     * missing. Subclasses only implement doSet for a present cell.
     */
    private static abstract class AbstractPropertSetter {
        private int columnIndex;

        public AbstractPropertSetter(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        public void invoke(Row row, Listing listing, SheetContext context) {
            if (columnIndex < 0) {
                return;
            }
            // POI returns null for a cell that was never defined, so a missing cell leaves the
            // listing unchanged.
            Cell cell = row.getCell(columnIndex);
            if (cell != null) {
                doSet(cell, listing, context);
            }
        }

        public abstract void doSet(Cell cell, Listing listing, SheetContext context);
    }

    private static class FeaturePropertySetter extends AbstractPropertSetter {
        public FeaturePropertySetter(int columnIndex) {
            super(columnIndex);
        }

        public void doSet(Cell cell, Listing listing, SheetContext context) {
            String features = HSSFUtil.getCellValueAsString(cell);
            String[] featureStrs = FeatureUtil.extractFeatures(features);
            FeatureUtil.setListingFeature(listing, featureStrs, 0);
        }
    }

    private static class CtrlPricePropertySetter extends AbstractPropertSetter {
        public CtrlPricePropertySetter(int columnIndex) {
            super(columnIndex);
        }

        public void doSet(Cell cell, Listing listing, SheetContext context) {
            if (context.getListingOwner() instanceof GrpListing) {
                //只有分部分项的才算做控制单价
                double price = HSSFUtil.getCellValueAsDouble(cell);
                listing.setCtrlPrice(price);
            }
        }
    }

    private static class CtrlTotalPricePropertSetter extends AbstractPropertSetter {
        public CtrlTotalPricePropertSetter(int columnIndex) {
            super(columnIndex);
        }

        public void doSet(Cell cell, Listing listing, SheetContext context) {
            if (context.getListingOwner() instanceof StepCost) {
                //只有措施项目的合价才算做控制总价
                double total = HSSFUtil.getCellValueAsDouble(cell);
                listing.setCtrlTotal(total);
            }
        }
    }

    /**
     * Fixes listing codes and then fills the listing database definition and system unit. Lookups
     * are cached by code, so each distinct code queries the service at most once per dealer.
     */
    private static class SubCodeHandler implements IPropertyHandler {
        /**
         * matches() needs the whole string to fit one of the alternatives. These are 9 digits, 4
         * digits, CS plus 4 digits (any case), or 9 digits after one of two prefix characters. For
         * example, "010101001" is kept as is, while a 12-digit code goes to setListingCode.
         */
        private static final Pattern NEED_PATCH = Pattern.compile("\\d{9}|\\d{4}|CS\\d{4}|闽\\d{9}|厦\\d{9}", Pattern.CASE_INSENSITIVE);
        private boolean autoSubCode;
        private IListingService listingService = ServiceFactory.createService(IListingService.class);
        /**
         * A cached "" marks a code that was looked up and not found; null means the code was never
         * looked up. The else branch relies on this distinction.
         */
        private Map<String, String> listingDefMap = new HashMap<String, String>();
        private Map<String, String> listingUnitMap = new HashMap<String, String>();

        public SubCodeHandler(boolean autoSubCode) {
            this.autoSubCode = autoSubCode;
        }

        public void handle(Listing listing) {
            //编码已符合这些格式时不再重新设置编码
            String code = listing.getCode()
                                 .trim();
            if (!NEED_PATCH.matcher(code)
                           .matches()) {
                // The match is tested on the trimmed code, but setListingCode receives the code as
                // stored.
                ListingUtil.setListingCode(listing, listing.getCode(), autoSubCode);
            }
            setListingFromDB(listing);
        }

        //按清单编码到清单库中查询，找到了就设置清单库和单位，结果按编码缓存
        private void setListingFromDB(Listing listing) {
            String lstCode = listing.getCode();
            // Both caches use the code alone as the key, so later listings with the same code
            // reuse the first listing's definition and unit.
            String lstDBDef = listingDefMap.get(lstCode);
            if (lstDBDef == null) {
                lstDBDef = getListingDBCode(listing);
                // The definition used for the query is derived from this particular listing
                // through ProjectHelperManager.
                ListingDataModel model = listingService.queryListingDetail(lstDBDef, lstCode);
                if (model != null && !StringUtil.isStringEmptyOrNull(model.getNumber())) {
                    listingDefMap.put(lstCode, lstDBDef);
                    listing.setListingDef(lstDBDef);
                    String unit = model.getUnit();
                    // The system unit is kept only for multi-unit models; single-unit entries
                    // store and set null.
                    if (!ListingUtil.isMultiUnit(model)) {
                        unit = null;
                    }
                    listing.setSysUnit(unit);
                    listingUnitMap.put(lstCode, unit);
                } else {
                    // Misses are cached too, so later listings with this code skip the query and
                    // get definition "" and unit null.
                    listingDefMap.put(lstCode, "");
                    listingUnitMap.put(lstCode, null);
                }
            } else {
                listing.setListingDef(lstDBDef);
                listing.setSysUnit(listingUnitMap.get(lstCode));
            }
        }

        private String getListingDBCode(Listing listing) {
            return ProjectHelperManager.getListingDBDef(listing)
                                       .getListingDBDef();
        }
    }

    private static interface IPropertyHandler {
        void handle(Listing listing);
    }

}
