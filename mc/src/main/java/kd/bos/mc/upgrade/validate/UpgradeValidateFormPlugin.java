/*
 * Runs the pre-upgrade check page. On creation it builds a category tree, fills the detail grid
 * for the environment category without results, then opens a modal progress form. That form's
 * close callback ("UpgradeValidate") delivers a map holding result_state and result_detail. On
 * success the detail is serialized into the "results" field, painted onto the visible grid rows
 * with colors, and rolled up into tree node colors and the "state" field, which decides whether
 * retry or next is shown. Tree clicks rebuild the grid from the stored "results" string without
 * validating again. Next runs the patch upgrade from the form's custom params and reports code
 * "0", "1" or "2" to the parent page.
 */
package kd.bos.mc.upgrade.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.enums.PatchType;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 升级前校验插件
 * <p>
 * 先执行一次校验，给用户看各项校验检查的状态，以及相应的解决建议。校验无失败项时点击【下一步】按钮执行升级
 */
public class UpgradeValidateFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener {

    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidateFormPlugin.class);

    /** MQ、Redis组件校验项，非轻量级Linux部署以外的情况不显示 */
    private static final List<String> COMPONENT_CTRL_TYPES = Lists.newArrayList(
            "component_mq_connect",
            "component_redis_connect"
    );

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView typeView = getControl("type");
        typeView.addTreeNodeClickListener(this);
        // Both buttons are dispatched by key in click(); grid hyperlinks go to hyperLinkClick
        // instead.
        this.addClickListeners("next", "retry");

        // 解决方案超链接点击
        EntryGrid entryGrid = this.getControl("detail");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: the tree and empty rows must exist before validate() opens the
        // progress form, because the results arrive later in closedCallBack and are written onto
        // the rows already in the grid.
        super.afterCreateNewData(e);
        // 分类节点
        fillValidateTypes();
        // 填充分页且不执行校验
        fillValidateChildType(true, ValidateType.ENVIRONMENT.getCode());
        // 执行校验
        validate();
        // The solution column is hidden; its value is still read as a URL by hyperLinkClick.
        getView().setVisible(false,"solution");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Retry starts hidden and next starts shown; updateState swaps them once results arrive
        // and a category has failed.
        super.afterBindData(e);
        // 默认隐藏重试、显示下一步
        setVisible(Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The node id is a category code (or "-1" for the root), used as the parent id for the
        // child check items.
        String nodeId = String.valueOf(e.getNodeId());
        // 填充详情，不执行校验
        fillValidateChildType(false, nodeId);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "next":
                // An upgrade exception is logged and the parent gets "1" instead of "0"; the page
                // itself is not closed here.
                try {
                    // 下一步：进行升级
                    upgrade();
                    // 返回上层页面标识 0
                    this.getView().returnDataToParent("0");
                } catch (Exception ex) {
                    LOG.error("升级失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                    // 返回上层页面标识 1：升级执行失败
                    this.getView().returnDataToParent("1");
                }
                break;
            case "retry":
                // Clearing "results" and "state" first means the rows keep their old values until
                // the new run's callback overwrites every row that has a matching result.
                reset();
                validate();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if (StringUtils.equals(fieldName, "solution")) {
            // The solution cell of the clicked row holds the text that is opened as a URL.
            String url = (String) this.getModel().getValue("solution", e.getRowIndex());
            getView().openUrl(url);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // "UpgradeValidate" is the callback id set in validate(); "upgradeCloseCallback" only
        // returns "0" to the parent and closes.
        switch (actionId) {
            case "UpgradeValidate":
                // 校验执行完成
                Object returnData = e.getReturnData();
                // A missing result counts as a failed check: the parent gets "2" and this page
                // closes.
                if (returnData == null) {
                    LOG.error("升级校验失败，原因：returnData为空。");
                    // 返回上层页面标识 2 并关闭当前页面
                    this.getView().returnDataToParent("2");
                    this.getView().close();
                    return;
                }
                // Return data that is not a Map falls through to the break, so the page stays open
                // with no change.
                if (returnData instanceof Map) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    // A missing key gives the string "null" from String.valueOf, which is not "1",
                    // so it takes the failure branch.
                    String state = String.valueOf(data.get("result_state"));
                    // 1.成功；0.失败（失败时，result_detail为空）
                    if (StringUtils.equals(state, "1")) {
                        // 序列化后保存到单据中
                        String detail = JSON.toJSONString(data.get("result_detail"));
                        // Storing the JSON lets fillValidateChildType rebuild the results for any
                        // category the user clicks later, through deserializeValidateResult.
                        this.getModel().setValue("results", detail);

                        // 当前页面更新结果
                        updateCurrentPageResult(detail);
                    } else {
                        LOG.error("升级校验失败，状态为" + state);
                        // 返回上层页面标识 2 并关闭当前页面
                        this.getView().returnDataToParent("2");
                        this.getView().close();
                    }
                }
                break;
            case "upgradeCloseCallback":
                // 返回上层页面标识 0
                this.getView().returnDataToParent("0");
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /* ==================== 分类树 ==================== */

    /**
     * 填充校验分类
     */
    private void fillValidateTypes() {
        // Each ValidateType becomes a child of a synthetic root "-1", except the categories
        // filtered out below.
        ValidateType[] types = ValidateType.values();
        List<TreeNode> nodes = new ArrayList<>(types.length);
        boolean isNotLightWeightLinux = this.isNotLightWeightLinux();
        boolean openDependencyValidator = CommonUtils.isOpenDependencyValidator();
        for (ValidateType type : types) {

            // 未开启依赖校验时跳过依赖分类
            String code = type.getCode();
            // The dependency category is added only when CommonUtils reports dependency validation
            // as enabled.
            if (!openDependencyValidator && StringUtils.equals(code, ValidateType.DEPENDENCY.getCode())) {
                continue;
            }

            // The machine category is shown only for a non-lightweight Linux deployment, the same
            // condition that hides the MQ and Redis rows.
            if (!isNotLightWeightLinux && StringUtils.equals(code, ValidateType.MACHINE.getCode())) {
                continue;
            }

            TreeNode node = createNode(code, "-1", type.getName(), "#000000", true);
            nodes.add(node);
        }
        // The root node is not a leaf; all category nodes point to it through parent id "-1".
        TreeNode root = createNode("-1", "", "全部", "#000000", false);
        root.addChildren(nodes);

        // 设置树节点
        TreeView typeView = getControl("type");
        typeView.addNode(root);
        // 选中第一个节点
        typeView.checkNode(nodes.get(0));
        typeView.focusNode(nodes.get(0));
        // 不允许多选
        typeView.setMulti(false);
    }

    /**
     * 填充细分类
     *
     * @param isInitialize 是否为初始化，为true时不填入校验结果
     * @param parentId     父节点Id，刷新界面时根据父节点Id过滤数据
     */
    private void fillValidateChildType(boolean isInitialize, String parentId) {
        try {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("detail");
            // Rows from the previous category are removed first, so each call shows only the
            // children of parentId.
            entryEntities.clear();

            // 填充分页分录表
            List<ValidateChildType> childTypes = ValidateChildType.getChildTypes(parentId);
            if (!childTypes.isEmpty()) {

                // 当前页面判断指定校验项是否合格，并填入对应的描述及解决方案。
                String results = dataEntity.getString("results");
                // An empty or unset "results" gives an empty list, so the rows show only number
                // and item.
                List<ValidateResult> detail = deserializeValidateResult(results);
                List<CellStyle> styles = new ArrayList<>(childTypes.size());
                // seq counts only the rows that are actually added, so a skipped MQ or Redis item
                // leaves no gap; updateValidateResults turns seq into the zero-based grid row (seq
                // 3 is row 2).
                int seq = 1;

                boolean isNotLightWeightLinux = this.isNotLightWeightLinux();
                for (ValidateChildType childType : childTypes) {
                    String number = childType.getCode();
                    if (!isNotLightWeightLinux && COMPONENT_CTRL_TYPES.contains(number)) {
                        continue;
                    }

                    DynamicObject entryEntity = entryEntities.addNew();
                    entryEntity.set("seq", seq);
                    entryEntity.set("number", number);
                    entryEntity.set("item", childType.getName());

                    // 非初始化且已有校验结果时，填入校验结果
                    if (!isInitialize && !detail.isEmpty()) {
                        updateValidateResults(detail, entryEntity, number, styles);
                    }
                    seq++;
                }

                // 根据校验的结果更新样式
                if (!isInitialize && !styles.isEmpty()) {
                    // Styles are pushed only when at least one row matched a result.
                    updateCellStyle(styles);
                }
            }

            getView().updateView("detail");
        } catch (Exception ex) {
            // Any failure while building the rows ends the page with code "2" for the parent.
            LOG.error("升级校验fillValidateChildType异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // 返回上层页面标识 2 并关闭当前页面
            this.getView().returnDataToParent("2");
            this.getView().close();
        }
    }

    /**
     * 更新当前页面的校验结果
     *
     * @param results 校验结果
     */
    private void updateCurrentPageResult(String results) {
        try {
            // The same JSON that was just stored in "results" is parsed back into ValidateResult
            // objects.
            List<ValidateResult> detail = deserializeValidateResult(results);
            DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection("detail");

            // 遍历详情分类设置对应的值、颜色等
            List<CellStyle> styles = new ArrayList<>(detail.size());
            // Only the rows of the category now shown are updated; other categories read their
            // results from "results" when their node is clicked.
            for (DynamicObject entryEntity : entryEntities) {
                String number = entryEntity.getString("number");
                updateValidateResults(detail, entryEntity, number, styles);
            }

            // 更新样式并刷新分录
            if (!styles.isEmpty()) {
                updateCellStyle(styles);
            }
            getView().updateView("detail");

            // 更新分类树是否合格
            updateState(detail);
        } catch (Exception ex) {
            LOG.error("升级校验updateCurrentPageResult异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // 返回上层页面标识 2 并关闭当前页面
            this.getView().returnDataToParent("2");
            this.getView().close();
        }
    }

    /**
     * 填入校验结果、描述、解决方案及样式
     * @param detail 校验结果
     * @param entryEntity 分录行
     * @param number code码（number）
     * @param styles  样式集合
     */
    private void updateValidateResults(List<ValidateResult> detail, DynamicObject entryEntity, String number, List<CellStyle> styles) {
        // 填入校验结果
        detail.stream().filter(x -> StringUtils.equals(x.getChildType().getCode(), number)).findFirst().ifPresent(x -> {
            entryEntity.set("result", x.getState());

            // 在 form层根据指定的行，其中行数从0开始
            int seq = entryEntity.getInt("seq");
            // For example, seq 1 gives row 0; a seq below 1 is used as it is.
            int index = seq < 1 ? seq : seq - 1;
            String description;
            String solution;
            String color;
            String success = x.getSuccess();
            // Warning gives orange and Failed gives red, both with the error code's message and
            // solution; any other value gives black and clears the description and solution.
            switch (success) {
                case "Warning":
                    color = "#FF991C";
                    description = x.getErrorCode().getFormatMessage();
                    solution = x.getErrorCode().getSolution();
                    break;
                case "Failed":
                    color = "#FB2323";
                    description = x.getErrorCode().getFormatMessage();
                    solution = x.getErrorCode().getSolution();
                    break;
                default:
                    color = "#000000";
                    description = "";
                    solution = "";
                    break;
            }
            // All four fields of the row get the same color, which adds four CellStyle entries.
            createCellStyle(styles, index, color, "item", "result", "number", "description");
            // 填入描述及解决方案
            entryEntity.set("description", description);
            entryEntity.set("solution", solution);
        });
    }

    /**
     * 校验完成后更新状态
     *
     * @param detail 校验结果
     */
    private void updateState(List<ValidateResult> detail) {
        // 按分类分组
        Map<String, List<ValidateResult>> data = detail.stream().collect(Collectors.groupingBy(validateResult -> validateResult.getChildType().getParentId()));

        // 更新树状态：合格、失败、警告。
        List<TreeNode> nodes = new ArrayList<>(data.size());
        int errorCount = 0;
        for (Map.Entry<String, List<ValidateResult>> entry : data.entrySet()) {
            List<ValidateResult> results = entry.getValue();
            boolean exitFail = false;
            int warningCount = 0;

            for (ValidateResult result : results) {
                String success = result.getSuccess();
                if (StringUtils.equals(success, "Failed")) {
                    // The loop stops at the first Failed result, so errorCount counts failed
                    // categories rather than failed items. For example, items Warning, Failed,
                    // Failed add 1.
                    exitFail = true;
                    errorCount++;
                    break;
                }
                if (StringUtils.equals(success, "Warning")) {
                    warningCount++;
                }
            }

            String code = entry.getKey();
            // The category's display name is looked up again so the rebuilt node keeps its text
            // while its color changes.
            String text = ValidateType.getType(code).getName();
            String color;
            if (exitFail) {
                color = "#FB2323";
            } else {
                if (warningCount > 0) {
                    color = "#FF991C";
                } else {
                    color = "#000000";
                }
            }
            // Only categories that have results get a rebuilt node; any other category keeps its
            // current color.
            TreeNode node = createNode(code, "-1", text, color, true);
            nodes.add(node);
        }
        TreeView typeView = this.getControl("type");
        typeView.updateNodes(nodes);

        // 是否存在问题点，存在则显示重试、未存在则显示下一步
        Boolean isFail = errorCount > 0;
        String state = isFail ? "false" : "success";
        this.getModel().setValue("state", state);
        setVisible(isFail, !isFail);
    }

    /**
     * 根据校验结果修改动态表单样式
     *
     * @param styles 样式集合
     */
    private void updateCellStyle(List<CellStyle> styles) {
        EntryGrid entryGrid = getControl("detail");
        entryGrid.setCellStyle(styles);
    }

    /**
     * 执行校验
     */
    private void validate() {
        // Opens the "mc_progress" form as a modal; its close callback is handled in closedCallBack
        // under "UpgradeValidate".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_progress");
        parameter.setCaption("升级校验进度");
        // Each run gets a new random page id with hyphens removed, so a retry never reuses the
        // previous progress page.
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.setStatus(OperationStatus.ADDNEW);
        // The progress plugin reads clusterId, path, product and the other inputs from these
        // copied parameters.
        parameter.setCustomParams(getCustomParams());
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidate"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 升级校验进度
        parameter.addCustPlugin("kd.bos.mc.upgrade.validate.UpgradeValidateProgressFormPlugin");
        getView().showForm(parameter);
    }

    /**
     * 重置数据
     */
    private void reset() {
        // 重置数据
        this.getModel().setValue("results", "");
        this.getModel().setValue("state", "");
        this.getModel().setValue("solution", "");
    }

    private void setVisible(Boolean retryVisible, Boolean nextVisible) {
        // The retry and next buttons are toggled together; updateState always passes opposite
        // values.
        this.getView().setVisible(retryVisible, "retry");
        this.getView().setVisible(nextVisible, "next");
    }

    /**
     * 创建单元格样式
     *
     * @param styles      返回结果
     * @param row         行数从0开始，0代表第一行
     * @param foreColor   颜色
     * @param fieldKeys   字段标识
     */
    private void createCellStyle(List<CellStyle> styles, int row, String foreColor, String... fieldKeys) {
        // One style is created for each field key, all for the same zero-based row and color.
        for (String fieldKey : fieldKeys) {
            CellStyle style = new CellStyle();
            style.setFieldKey(fieldKey);
            style.setRow(row);
            style.setForeColor(foreColor);
            styles.add(style);
        }
    }

    /**
     * 执行补丁包升级
     */
    private void upgrade() {
        FormShowParameter parameter = getView().getFormShowParameter();
        // The casts need each custom param to be present with the matching type; a missing
        // clusterId, restartEnv or upgradeMode fails on unboxing, which click() catches and
        // reports as "1".
        long clusterId = (long) parameter.getCustomParam("clusterId");
        String path = (String) parameter.getCustomParam("path");
        String products = (String) parameter.getCustomParam("product");
        String strDcId = (String) parameter.getCustomParam("strDcId");
        String upgradeType = (String) parameter.getCustomParam("upgradeType");
        @SuppressWarnings("unchecked")
        Map<String, Object> executeSteps = (Map<String, Object>) parameter.getCustomParam("executeSteps");

        PatchType patchType = SerializationUtils.fromJsonString((String)parameter.getCustomParam("patchType"), PatchType.class);
        boolean isRestartEnv = (boolean)parameter.getCustomParam("restartEnv");
        UpgradeModel upgradeModel = UpgradeModel.getInstance((int)parameter.getCustomParam("upgradeMode"));

        // 执行升级流程
        UpgradeParam upgradeParam = new UpgradeParam(clusterId, strDcId, path, products, executeSteps);

        PatchInfo patchInfo = null;
        // Only a patch type other than WHOLE builds a PatchInfo for the selected patches across
        // the cluster's data centers; a whole upgrade passes null.
        if (patchType.getCode() != PatchType.WHOLE.getCode()) {
            Environment environment = EnvironmentService.getEnvironment(clusterId);
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(clusterId, strDcId, true);
            List<String> selectedPatches = patchType.getSelectPatches();
            String rootSign = patchType.getRootSign();
            patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment, dataCenters, rootSign, true);
        }
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setUpgradeType(upgradeType);
        // The status JSON returned by the flow control is handed to the progress display for this
        // cluster.
        JSONObject status = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);

        // 展示升级进度条
        UpgradeUtil.showUpgradeProgress(this, clusterId, status);
    }

    /**
     * 是否为非轻量级的Linux部署
     *
     * @return true - 非Windows、未部署NGINX且非轻量级部署
     */
    private boolean isNotLightWeightLinux() {
        // Calls the environment services on every call, and it is called both when the tree is
        // built and each time the grid is filled.
        long clusterId = (long) getView().getFormShowParameter().getCustomParam("clusterId");
        // 是否部署NGINX
        boolean isNginxServer = UploadUtils.isDeployNginxServer(clusterId);
        // 是否轻量级部署
        boolean isLightWeightDeploy = CommonUtils.isLightWeightDeploy();
        // 是否Windows
        JSONObject config = SelfConfService.getMcSelfConf("patchwarehousepath");
        String patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        boolean isWindows = patchPath.startsWith("file://");
        // 满足以下条件进行校验
        return !isWindows && !isNginxServer && !isLightWeightDeploy;
    }

    /**
     * Every node is created checkable and expanded; isLeaf separates category nodes from the root.
     */
    private TreeNode createNode(String id, String parentId, String text, String color, boolean isLeaf) {
        TreeNode node = new TreeNode();
        node.setCheckable(true);
        node.setId(id);
        node.setIsOpened(true);
        node.setLeaf(isLeaf);
        node.setParentid(parentId);
        node.setText(text);
        node.setColor(color);
        return node;
    }

    /**
     * 获取前端参数
     *
     * @return 参数
     */
    private Map<String, Object> getCustomParams() {
        FormShowParameter parameter = getView().getFormShowParameter();
        // The parameters are copied into a new map, so changes to it do not touch this page's own
        // parameter map.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.putAll(parameter.getCustomParams());
        return customParams;
    }

    /**
     * 反序列化校验结果
     * @param results 校验结果序列化字符串
     * @return 反序列化后的结果
     */
    private List<ValidateResult> deserializeValidateResult(String results) {
        List<ValidateResult> list = new ArrayList<>();
        // A null or empty string gives an empty list, which callers treat as "no results yet".
        if (StringUtils.isEmpty(results)) {
            return list;
        }
        JSONArray array = JSON.parseArray(results);
        for (Object o : array) {
            JSONObject item = (JSONObject) o;
            String childType = item.getString("childType");
            ValidateChildType validateChildType = ValidateChildType.deserialize(childType);
            ValidateResult result;
            String success = item.getString("success");
            // The success text maps to a factory method; any value other than Warning or Failed
            // becomes a success result.
            switch (success) {
                case "Warning":
                    result = ValidateResult.warning(validateChildType);
                    break;
                case "Failed":
                    result = ValidateResult.failed(validateChildType);
                    break;
                default:
                    result = ValidateResult.success(validateChildType);
                    break;
            }
            JSONObject errorObj = item.getJSONObject("errorCode");
            // An error code is attached only when the JSON object is present and not empty, and it
            // is built from its errorCode, message and solution keys.
            if (errorObj != null && !errorObj.isEmpty()) {
                ErrorCode errorCode = new ErrorCode(errorObj.getString("errorCode"), errorObj.getString("message"), errorObj.getString("solution"));
                result.errorCode(errorCode);
            }
            list.add(result);
        }
        return list;
    }
}
