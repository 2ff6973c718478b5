/*
 * Fills a version-record form for one data center at a time. When the form's data is created, the
 * data-center combo is loaded from the idNameMap show parameter, the first name in collation order
 * is selected and its versions are shown; later changes to the combo reload them. Loading looks up
 * the data center's id, fetches its current version rows once through VersionRecordService, splits
 * them with the predicate fields into five lists sorted newest first, and rewrites five entry
 * grids, each cleared before refilling. existSepProduct is static and shared by all instances.
 */
package kd.bos.mc.version;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class VersionRecordPlugin extends AbstractFormPlugin {

	private static final String DC_COMBO = "datacenter";

	private static final String ENTRY_CUS_VERSION_KD = "entryentity2";
	private static final String ENTRY_CUS_VERSION_OTHER = "entryentity3";
	private static final String ENTRY_SEP_COSMIC_VERSION = "entryentity212";
	private static final String ENTRY_SEP_CONSTELLATION_VERSION = "entryentity21";
	private static final String ENTRY_SEP_LANG_VERSION = "entryentity211";
	private static final String BOS_HISTORY_VERSION = "textfield6";
	private static final String BOS_HISTORY_EXECUTE_TIME = "textfield7";
	private static final String BIZ_HISTORY_VERSION = "textfield61";
	private static final String BIZ_HISTORY_EXECUTE_TIME = "textfield71";
	private static final String CUS_KD_PRODUCT_NUMBER = "textfield62";
	private static final String CUS_KD_PRODUCT_VERSION = "textfield9";
	private static final String CUS_KD_UPDATE_TIME = "textfield72";
	private static final String CUS_PRODUCT_NUMBER = "textfield63";
	private static final String CUS_PRODUCT_VERSION = "textfield8";
	private static final String CUS_UPDATE_TIME = "textfield73";

	private static final String CONSTELLATION_PRODUCT_NUMBER = "textfield621";
	private static final String CONSTELLATION_PRODUCT_VERSION = "textfield91";
	private static final String CONSTELLATION_UPDATE_TIME = "textfield721";
	private static final String CONSTELLATION_PATCH_TYPE = "patchtype2";
	private static final String COSMIC_PRODUCT_NUMBER = "textfield6212";
	private static final String COSMIC_PRODUCT_VERSION = "textfield912";
	private static final String COSMIC_UPDATE_TIME = "textfield7212";
	private static final String COSMIC_PATCH_TYPE = "patchtype1";
	private static final String LANG_PRODUCT_NUMBER = "textfield6211";
	private static final String LANG_PRODUCT_VERSION = "textfield911";
	private static final String LANG_UPDATE_TIME = "textfield7211";

	/**
	 * Built once when the class loads, so a later change to the sepProductList setting is not seen
	 * until reload.
	 */
	private static Set<String> existSepProduct = getSepProducts();

	/**
	 * A null isv is not equal to the literal, so such rows count as non-Kingdee.
	 */
	private Predicate<DynamicObject> defaultISV = obj -> "kingdee".equals(obj.getString("isv"));

	private Predicate<DynamicObject> isSepLang = obj -> "3.2".equals(obj.getString("formatver"))
			|| PatchXmlUtil.isLangProdName(obj.getString("productnumber"));

	/**
	 * Sorts by execute time, latest first; a null time is replaced by the current time when
	 * compared, so those rows land at the top.
	 */
	private Comparator<DynamicObject> oderByExcTime = Comparator
			.comparing(obj -> (Date) Optional.ofNullable(obj.getDate("executetime")).orElseGet(Date::new),
					Comparator.reverseOrder());

	private Predicate<DynamicObject> isCosmicBiz = o -> "cosmic_biz".equals(o.getString("productnumber"));

	/**
	 * A null product number is looked up as an empty string; a row also qualifies when
	 * PatchXmlUtil accepts its format version, whatever its product.
	 */
	private Predicate<DynamicObject> isSepProduct = obj -> existSepProduct
			.contains(Optional.ofNullable(obj.getString("productnumber")).orElse(""))
			|| PatchXmlUtil.isSepFormatVersion(obj.getString("formatver"));

	private Predicate<DynamicObject> standardProduct = obj -> "cosmic_biz".equals(obj.getString("productnumber"))
			|| "cosmic_bos".equals(obj.getString("productnumber"));

	private Predicate<DynamicObject> isConstellation = obj -> "constellation".equals(obj.getString("region"));

	/**
	 * Falls back to the raw version when displayname is null or empty.
	 */
	private static DisplayNameWrapper<DynamicObject> displayNameWrapper = o -> StringUtils.isEmpty(o.getString("displayname")) ? o.getString("version") : o.getString("displayname");

	/**
	 * Starts from the fixed product list and adds each comma-separated, trimmed entry of the
	 * sepProductList setting; duplicates collapse in the set.
	 */
	private static Set<String> getSepProducts() {
		String productsStr = "cosmic_taxc,cosmic_imc,cosmic_scm,cosmic_bamp,cosmic_isc,cosmic_qing,cosmic_pmgt,cosmic_bdmaster,cosmic_tmc,cosmic_epbc,cosmic_hr,cosmic_ai,cosmic_bos,cosmic_pccs,cosmic_drp,cosmic_qmc,cosmic_fi,cosmic_mmc,cosmic_mpscmm,cosmic_scmre,cosmic_scmc";
		Set<String> products = new HashSet<>(Arrays.asList(productsStr.split(",")));
		String sepProductList = Tools.getValue("sepProductList");
		if (StringUtils.isNotEmpty(sepProductList)) {
			Set<String> collect = Arrays.stream(sepProductList.split(",")).map(String::trim).collect(Collectors.toSet());
			products.addAll(collect);
		}
		return products;
	}

	/**
	 * The map's ids are dropped: each name becomes both caption and value, and the list is sorted
	 * with a Chinese-locale Collator, so the first item is the one afterCreateNewData selects. A
	 * null or empty map yields an empty list.
	 */
	private List<ComboItem> initComboItem() {
		Map<Long, String> idNameMap = (Map) getView().getFormShowParameter().getCustomParam("idNameMap");
		if (MapUtils.isEmpty(idNameMap)) {
			return new ArrayList<>();
		}
		List<ComboItem> items = new ArrayList<>(idNameMap.size());
		for (Map.Entry<Long, String> entry : idNameMap.entrySet()) {
			items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getValue()));
		}
		items.sort(new Comparator<ComboItem>() {
			Collator instance = Collator.getInstance(Locale.CHINA);

			@Override
			public int compare(ComboItem o1, ComboItem o2) {
				return instance.compare(o1.getValue(), o2.getValue());
			}
		});
		return items;
	}

	/**
	 * setVersion is called explicitly for the first name so the grids are filled as soon as the
	 * form opens; with no data centers the combo stays empty and no grid is touched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		ComboEdit datacenter = getControl(DC_COMBO);
		List<ComboItem> items = initComboItem();
		datacenter.setComboItems(items);
		if (!items.isEmpty()) {
			String firstDCName = items.get(0).getValue();
			this.getModel().setValue(DC_COMBO, firstDCName);
			setVersion(firstDCName);
		}
	}

	/**
	 * Only the data-center combo is handled; the first change-set entry's new value is taken as
	 * the selected name.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		if (DC_COMBO.equals(property.getName())) {
			ChangeData changeSet = e.getChangeSet()[0];
			String dcName = (String) changeSet.getNewValue();
			setVersion(dcName);
		}
	}

	/**
	 * An empty name returns early and leaves the grids as they were; otherwise the name is
	 * resolved to an id through DataCenterService.
	 */
	private void setVersion(String dcName) {
		if (StringUtils.isEmpty(dcName)) {
			return;
		}
		long dcId = DataCenterService.getDCId(dcName);
		setCurrentVersion(dcId);

	}

	/**
	 * The five filters run over the same collection and do not form a strict partition: a Kingdee
	 * constellation row that is neither a sep, standard nor language product appears in both the
	 * Kingdee custom grid and the constellation grid, while a Kingdee cosmic_biz row outside
	 * constellation and language reaches no grid.
	 */
	private void setCurrentVersion(long dcId) {
		DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(dcId);

		List<DynamicObject> kdCustomVersions = filterKdCustomVersions(currentVersions);
		List<DynamicObject> customVersions = filterCustomVersions(currentVersions);
		List<DynamicObject> cosmicVersion = filterCosmicVersion(currentVersions);
		List<DynamicObject> sepLangVersion = filterSepLangVersion(currentVersions);
		List<DynamicObject> sepConstellationVersion = filterConstellationVersion(currentVersions);

		setKdCustomFiledView(kdCustomVersions);
		setCustomFiledView(customVersions);
		setCosmicFiledView(cosmicVersion);
		setSepLangFiledView(sepLangVersion);
		setConstellationFiledView(sepConstellationVersion);
	}

	private void setSepLangFiledView(List<DynamicObject> sepLangVersions) {
		setFieldView(sepLangVersions, ENTRY_SEP_LANG_VERSION, LANG_PRODUCT_NUMBER, LANG_PRODUCT_VERSION, LANG_UPDATE_TIME);
	}

	private void setConstellationFiledView(List<DynamicObject> sepConstellationVersions) {
		setFieldView(sepConstellationVersions, ENTRY_SEP_CONSTELLATION_VERSION, CONSTELLATION_PRODUCT_NUMBER, CONSTELLATION_PRODUCT_VERSION, CONSTELLATION_PATCH_TYPE, CONSTELLATION_UPDATE_TIME);
	}

	private void setCosmicFiledView(List<DynamicObject> sepCosmicVersions) {
		setFieldView(sepCosmicVersions, ENTRY_SEP_COSMIC_VERSION, COSMIC_PRODUCT_NUMBER, COSMIC_PRODUCT_VERSION, COSMIC_PATCH_TYPE, COSMIC_UPDATE_TIME);
	}

	private void setKdCustomFiledView(List<DynamicObject> kdCustomVersions) {
		setFieldView(kdCustomVersions, ENTRY_CUS_VERSION_KD, CUS_KD_PRODUCT_NUMBER, CUS_KD_PRODUCT_VERSION, CUS_KD_UPDATE_TIME);
	}

	private void setCustomFiledView(List<DynamicObject> customVersions) {
		setFieldView(customVersions, ENTRY_CUS_VERSION_OTHER, CUS_PRODUCT_NUMBER, CUS_PRODUCT_VERSION, CUS_UPDATE_TIME);
	}

	/**
	 * Clearing the entry first means switching to a data center with no matching rows empties the
	 * grid; rows are then appended in list order, one per version. Only this overload writes a
	 * patch type.
	 */
	private void setFieldView(List<DynamicObject> versions, String entryName, String numberField, String versionField, String patchTypeField, String updateTimeField) {
		this.getModel().deleteEntryData(entryName);
		if (versions.isEmpty()) {
			return;
		}
		for (DynamicObject version : versions) {
			int currentRow = this.getModel().createNewEntryRow(entryName);
			this.getModel().setValue(numberField, version.getString("productnumber"), currentRow);
			this.getModel().setValue(versionField, displayNameWrapper.getDisplayName(version), currentRow);
			this.getModel().setValue(patchTypeField, parsePatchType(version.getString("formatver")), currentRow);
			this.getModel().setValue(updateTimeField, getExecuteTime(version), currentRow);
		}

	}

	/**
	 * Same as the overload above but without a patch-type column, used by the language and both
	 * custom grids.
	 */
	private void setFieldView(List<DynamicObject> versions, String entryName, String numberField, String versionField, String updateTimeField) {
		this.getModel().deleteEntryData(entryName);
		if (versions.isEmpty()) {
			return;
		}
		for (DynamicObject version : versions) {
			int currentRow = this.getModel().createNewEntryRow(entryName);
			this.getModel().setValue(numberField, version.getString("productnumber"), currentRow);
			this.getModel().setValue(versionField, displayNameWrapper.getDisplayName(version), currentRow);
			this.getModel().setValue(updateTimeField, getExecuteTime(version), currentRow);
		}

	}

	/**
	 * Each caller's lambda ignores its argument and streams the captured collection, which is the
	 * same object passed here.
	 */
	private List<DynamicObject> filterVersions(DynamicObjectCollection currentVersions, Function<DynamicObjectCollection, List<DynamicObject>> filter) {
		return filter.apply(currentVersions);
	}

	/**
	 * Kingdee rows that are not sep, standard or language products.
	 */
	private List<DynamicObject> filterKdCustomVersions(DynamicObjectCollection currentVersions) {
		return filterVersions(currentVersions, v ->
				currentVersions.stream()
						.filter(defaultISV.and(isSepProduct.negate()))
						.filter(standardProduct.negate()).filter(isSepLang.negate())
						.sorted(oderByExcTime).collect(Collectors.toList()));
	}

	/**
	 * Non-Kingdee rows that are neither sep nor standard products; language rows are not excluded
	 * here.
	 */
	private List<DynamicObject> filterCustomVersions(DynamicObjectCollection currentVersions) {
		return filterVersions(currentVersions,v -> currentVersions.stream().filter(defaultISV.negate().and(isSepProduct.negate())).filter(standardProduct.negate()).sorted(oderByExcTime).collect(Collectors.toList()));
	}

	/**
	 * Kingdee sep-product rows, excluding cosmic_biz, constellation-region and language rows.
	 */
	private List<DynamicObject> filterCosmicVersion(DynamicObjectCollection currentVersions) {
		return filterVersions(currentVersions,v -> currentVersions.stream().filter(defaultISV.and(isSepProduct)).filter(isCosmicBiz.negate()).filter(isConstellation.negate()).filter(isSepLang.negate()).sorted(oderByExcTime).collect(Collectors.toList()));
	}

	/**
	 * Kingdee rows in the constellation region that are not language rows.
	 */
	private List<DynamicObject> filterConstellationVersion(DynamicObjectCollection currentVersions) {
		return filterVersions(currentVersions,v -> currentVersions.stream().filter(defaultISV.and(isConstellation).and(isSepLang.negate())).sorted(oderByExcTime).collect(Collectors.toList()));
	}

	/**
	 * Kingdee rows marked as language by format version 3.2 or by PatchXmlUtil's product-name
	 * check.
	 */
	private List<DynamicObject> filterSepLangVersion(DynamicObjectCollection currentVersions) {
		return filterVersions(currentVersions,v -> currentVersions.stream().filter(defaultISV.and(isSepLang)).sorted(oderByExcTime).collect(Collectors.toList()));
	}

	/**
	 * A null time gives an empty cell; otherwise a second-precision timestamp such as 2021-03-05
	 * 14:07:09 for that instant.
	 */
	private String getExecuteTime(DynamicObject object) {
		return Objects.isNull(object.getDate("executetime")) ? "" : DateUtils.formatDate(object.getDate("executetime"), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Feeds only the six-argument setFieldView, so only the cosmic and constellation grids show a
	 * patch type; returns a fixed label for format versions 3.1 and 3.0.
	 */
	private String parsePatchType(String formatVer) {
		// Any value other than "3.1" or "3.0", a missing one among them, maps to "".
		switch (Objects.toString(formatVer, "")) {
			case "3.1":
				return "紧急补丁";
			case "3.0":
				return "标准补丁";
			default:
				return "";
		}
	}

}
