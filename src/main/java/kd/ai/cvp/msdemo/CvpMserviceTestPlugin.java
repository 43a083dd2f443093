/*
 * Form plugin for trying out the platform's OCR microservices. The user picks a value such as
 * "OcrService#createTieTask", and propertyChanged shows the input fields that method needs and
 * hides the rest. Clicking btnok runs callCVPmservice, which reads the form's data entity and
 * splits the choice into interface and method. It then either calls DispatchServiceHelper directly
 * or hands a parameter map to getTempFileAndReqMservice, which walks the uploads stored in the
 * page cache and makes one call per file. The results are written to the result field as JSON.
 * Create-task calls write the returned task id into the taskid field, which the matching query
 * methods read on a later click.
 */
package kd.ai.cvp.msdemo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * 苍穹mservice调用测试
 */
public class CvpMserviceTestPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(CvpMserviceTestPlugin.class);
    /**
     * 选择接口服务的字段key
     */
    private static final String KEY_INTERFACE = "interface_service";
    /**
     * 附件字段key
     */
    private static final String ATTACHMENT = "attachmentfield";
    /**
     * 业务对象字段key
     */
    private static final String BUSINESSOBJECT = "businessobject";
    /**
     * 云id字段key
     */
    private static final String CLOUDID = "cloudid";
    /**
     * appId字段key
     */
    private static final String APPID = "appid";
    /**
     * 分类器字段key
     */
    private static final String CLASSIFY = "classify";
    /**
     * 相关字段key
     */
    private static final String KEY_CLASSIFY = "classify";
    /**
     * 识别模板
     */
    private static final String KEY_TEMPLATENUMBER = "templatenumber";
    /**
     * attachmentfield
     */
    private static final String KEY_ATTACHMENTFIELD = "attachmentfield";
    /**
     * Second attachment panel. Its cached uploads are read only for the TDA create task, where
     * entry i is the compare file for entry i of the first panel.
     */
    private static final String KEY_ATTACHMENTFIELD_2 = "attachmentpanelap";
    /**
     * When the checkbox is ticked with the OCR image method, this field's value replaces the
     * template basedata number as the template number.
     */
    private static final String KEY_GENERALTABLEPRESET = "generaltablepreset";
    /**
     * Holds the JSON form of the result list after each completed button call. It is cleared
     * whenever the interface selection changes.
     */
    private static final String KEY_RESULTAP = "resultap";
    /**
     * 提取变量
     */
    private static final String KEY_EXTRACT_VARIABLE_SITE = "exparam";
    /**
     * 提取变量更新特殊字段：用来存储真正的提取变量字段
     */
    private static final String KEY_EXTRACT_VARIABLE_SITE_TAG = "exparam_tag";
    /**
     * 多选基础资料：体现方案
     */
    private static final String KEY_TIE_PLAN = "multieplan";
    /**
     * 对比方案
     */
    private static final String KEY_TDA_PLAN = "tdaplannumber";
    /**
     * 红线条款 String
     */
    private static final String KEY_RED_STR = "redstr";
    /**
     * 提取关注区间
     */
    private static final String KEY_PAGE_LIST_STR = "pagestr";
    /**
     * Form field for the bill id. Its value is passed to the tie and TDA create tasks under the
     * map key BILLID.
     */
    private static final String KEY_BILL_ID = "billid";
    /**
     * 编码
     */
    private static final String NUMBER = "number";
    /**
     * Map key that carries the bill id from callCVPmservice to getTempFileAndReqMservice. It
     * differs in case from the form field key "billid".
     */
    private static final String BILLID = "billId";
    /**
     * 任务id
     */
    private static final String TASKID = "taskid";
    // case 分类
    /**
     * 体现
     */
    private static final String VALUE_TIEFIELDS = "OcrService#getAllTieFields";
    /**
     * 提取变量所在区域
     */
    private static final String VALUE_EXTRACTVARIABLESSITE = "OcrService#extractVariablesSite";
    /**
     * 获取红线条款的修订模式后的合同内容
     */
    private static final String VALUE_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";
    /**
     * Create call for a tie task. On success the helper writes the returned taskId into the taskid
     * field.
     */
    private static final String VALUE_TIE_CREATE_TASK = "OcrService#createTieTask";
    /**
     * Query call for a tie task. It takes only the task id read from the taskid field.
     */
    private static final String VALUE_TIE_QUERY_TASK = "OcrService#queryTieTaskResult";
    /**
     * TDA新创建和查询mservice常量定义
     */
    private static final String VALUE_TDA_CREATE_TASK = "OcrService#createTdaTask";
    /**
     * TDA query. It shares the task-id-only call path with the other two query methods.
     */
    private static final String VALUE_TDA_QUERY_TASK = "OcrService#queryTdaTaskResult";

    /**
     * 文档渲染提取 新创建和查询mservice常量定义
     */
    private static final String VALUE_COMPLEX_EXTRACT_CREATE_TASK = "OcrService#complexDocExtract";
    /**
     * Query for complex document extraction. It also takes only the taskid field.
     */
    private static final String VALUE_COMPLEX_EXTRACT_QUERY_TASK = "OcrService#queryComplexDocExtractInfo";

    /**
     * 分类器
     */
    private static final String VALUE_CLASSIFY = "OcrClassifierService#singleClassify";

    /**
     * 单证识别
     */
    private static final String VALUE_OCRIMAGE = "OcrService#distinguishOcrImage";

    /**
     * 测试授权自定义变量
     */
    private static final String VALUE_CHECK_LICENSE = "OcrService#checkCVPLicense";

    /**
     * AIS授权验证是否可用自定义变量
     */
    private static final String VALUE_VALID_AIS_USABLE = "AisEntityService#validAisUsable";


    /**
     * 获取红线条款修订内容
     */
    private static final String VALUE_GET_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";


    /**
     * checkbox 标识
     */
    private static final String KEY_CHECKBOX = "checkboxfield";

    /**
     * Adds this plugin as upload listener on the attachment panel when that control exists. It
     * always adds itself as click listener on "btnok", so the form is expected to contain that
     * control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentEdit = this.getView().getControl(ATTACHMENT);
        if (attachmentEdit != null) {
            attachmentEdit.addUploadListener(this);
        }
        Button btnok = this.getView().getControl("btnok");
        btnok.addClickListener(this);
    }

    /**
     * Only a click on btnok starts a service call. Other click sources just pass through to the
     * base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = getView();
        if ("btnok".equals(key)) {
            callCVPmservice(view);
        }
    }

    /**
     * Starts the form in the layout used for the template-field lookup: template number shown,
     * other inputs hidden. The TDA plan, biztaskid and callback fields are not touched here and
     * keep their design-time visibility.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
        view.setVisible(Boolean.FALSE,
                KEY_CLASSIFY, ATTACHMENT,
                KEY_ATTACHMENTFIELD_2, KEY_GENERALTABLEPRESET, KEY_CHECKBOX,
                KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID);
    }

    /**
     * Reacts to two fields. Changing the interface rearranges field visibility. Ticking the
     * checkbox is only honoured while the OCR image method is selected. Any exception is logged
     * and shown as a tip instead of failing the form event.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IFormView view = getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        try {
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                // A cleared value becomes "". No case matches it, so the default branch leaves
                // visibility unchanged.
                String newValueStr = "";
                if (newValue != null) {
                    newValueStr = newValue.toString();
                }
                // The currently selected interface is read on every pass and used only by the
                // checkbox branch. If no interface is chosen it is null; the toString call below
                // then throws, and the generic catch shows the system tip.
                Object value = model.getValue(KEY_INTERFACE);
                if (KEY_INTERFACE.equals(key)) {
                    // Clears output from the previously selected method so it is not mistaken for
                    // a result of the new one.
                    model.setValue(KEY_RESULTAP, "");
                    // 这里判断切换接口，更新相应需要的字段
                    switch (newValueStr) {
                        case VALUE_CLASSIFY:
                            view.setVisible(Boolean.TRUE, KEY_CLASSIFY, ATTACHMENT);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,
                                    KEY_ATTACHMENTFIELD_2, KEY_CHECKBOX, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        // Template-field lookup by number. It needs only the template basedata
                        // field.
                        case "OcrTemplateFiledsService#getFiledInfoByNumber":
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
                            view.setVisible(Boolean.FALSE, KEY_CLASSIFY, ATTACHMENT,
                                    KEY_ATTACHMENTFIELD_2, KEY_CHECKBOX, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        case VALUE_OCRIMAGE:
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER, KEY_CHECKBOX, ATTACHMENT);
                            view.setVisible(Boolean.FALSE, KEY_CLASSIFY,
                                    KEY_ATTACHMENTFIELD_2, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        // The license check takes no inputs, so this branch only hides fields.
                        case VALUE_CHECK_LICENSE:
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,
                                    KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_CHECKBOX, KEY_TIE_PLAN,
                                    KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        // The AIS availability check also takes no inputs. It hides every input
                        // field handled here, including the classifier and preset fields.
                        case VALUE_VALID_AIS_USABLE:
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,
                                    KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_CHECKBOX,
                                    KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        case VALUE_TIEFIELDS:
                            view.setVisible(Boolean.TRUE, KEY_TIE_PLAN);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_CHECKBOX, KEY_CLASSIFY,
                                    KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2,
                                    KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        // Only the visible exparam field is shown. The call itself later reads the
                        // separate exparam_tag field.
                        case VALUE_EXTRACTVARIABLESSITE:
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_CHECKBOX, KEY_CLASSIFY,
                                    KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_TIE_PLAN, KEY_RED_STR, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            view.setVisible(Boolean.TRUE, KEY_EXTRACT_VARIABLE_SITE);
                            break;
                        // 获取红线内容的链接地址
                        case VALUE_RED_CLAUSE_CHANGE:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_RED_STR);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY, KEY_TIE_PLAN,
                                    KEY_EXTRACT_VARIABLE_SITE, KEY_PAGE_LIST_STR, KEY_BILL_ID, KEY_TDA_PLAN);
                            break;
                        // Tie create needs the document, plan selection, page range and bill id.
                        // The red clause and TDA plan fields are hidden.
                        case VALUE_TIE_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_TIE_PLAN, KEY_PAGE_LIST_STR, KEY_BILL_ID);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2,
                                    KEY_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR);
                            break;
                        // TDA create needs both attachment panels, one base file and one compare
                        // file, plus the TDA plan and bill id.
                        case VALUE_TDA_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2, KEY_TDA_PLAN, KEY_BILL_ID);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,
                                    KEY_EXTRACT_VARIABLE_SITE,KEY_TIE_PLAN,KEY_PAGE_LIST_STR,KEY_RED_STR);
                            break;
                        // Only biztaskid and callback are toggled here. The other complex-extract
                        // options are read from the entity at call time whatever their visibility.
                        case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, "biztaskid", "callback");
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD_2, KEY_CHECKBOX, KEY_GENERALTABLEPRESET, KEY_CLASSIFY,
                                    KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR);
                            break;
                        // Query-task methods and unknown values leave the layout as it was. The
                        // result field has already been cleared above.
                        default:
                            break;
                    }
                } else if (KEY_CHECKBOX.equals(key)) {
                    if (value.toString().equals(VALUE_OCRIMAGE)) {
                        // Ticked: the preset replaces the template choice, so the template field
                        // is hidden and the preset and attachment are shown.
                        if (newValue != null && newValue.equals(Boolean.TRUE)) {
                            view.setVisible(Boolean.TRUE, ATTACHMENT, KEY_GENERALTABLEPRESET);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER);
                        } else {
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
                            view.setVisible(Boolean.FALSE, KEY_GENERALTABLEPRESET);
                        }
                    }else {
                        // For any other method the tick is rejected. The box is reset to false and
                        // the change is not counted as user edits.
                        view.showTipNotification("仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。");
                        model.setValue(KEY_CHECKBOX, Boolean.FALSE);
                        model.setDataChanged(false);
                    }
                }
            }
        } catch (KDBizException kde) {
            logger.error("业务异常，微服务测试异常。", kde);
            getView().showTipNotification((!StringUtils.isEmpty(kde.getMessage()) ? kde.getMessage() : "微服务测试异常，请联系管理员处理。"));
        } catch (Exception ex) {
            logger.error("系统异常。", ex);
            getView().showTipNotification("微服务测试异常，请联系系统管理员处理。");
        }
    }

    /**
     * Builds the common parameters (cloud id, app id, interface, method, business object) and adds
     * method-specific values. It then either calls the service directly or calls
     * getTempFileAndReqMservice for methods that need uploaded files. The result field is written
     * only when the switch completes. An early return for a missing task id or unknown method
     * leaves it untouched. Every exception, including KDBizException thrown here, ends in the
     * single catch below, which shows a generic tip.
     */
    private void callCVPmservice(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject entity = model.getDataEntity();
        String businessobject = entity.getString(BUSINESSOBJECT);
        String cloudid = entity.getString(CLOUDID);
        String appid = entity.getString(APPID);
        String interfaceMethod = entity.getString(KEY_INTERFACE);

        try {
            // Values are expected in "Interface#method" form, e.g. "OcrService#createTieTask" splits
            // into interface "OcrService" and method "createTieTask". No chosen interface, or a
            // value with no "#", throws here and is caught below as a system error.
            String[] parts = interfaceMethod.split("#");
            // parts[0]：接口，parts[1]：方法name
            String interfaceName = parts[0];
            // Method name, e.g. "createTieTask". A value with more than one "#" keeps only the
            // text between the first two.
            String methodName = parts[1];
            // Carries all inputs to getTempFileAndReqMservice. Keys it never receives fall back to
            // defaults there.
            Map<String, Object> map = new HashMap<>(16);
            map.put(CLOUDID, cloudid);
            map.put(APPID, appid);
            map.put("interfaceName", interfaceName);
            map.put("methodName", methodName);
            map.put(BUSINESSOBJECT, businessobject);
            // Filled by direct calls below or by the helper. Its JSON form becomes the result
            // field.
            Object resultObj = null;
            List<Object> resultList = new ArrayList<>();
            String templatenumber = "";

            // 根据选择的接口方法调用对应的微服务
            switch (interfaceMethod) {
                case VALUE_CLASSIFY:
                    // The classifier basedata must be selected. Its primary key is passed on as
                    // the classify id, which the helper parses as a long.
                    map.put("classifyId", entity.getDynamicObject(CLASSIFY).getPkValue());
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                case VALUE_OCRIMAGE:
                    // Ticked checkbox: String.valueOf turns the preset value into text, so an
                    // empty preset becomes the text "null".
                    Object value = model.getValue(KEY_CHECKBOX);
                    if (value.equals(Boolean.TRUE)) {
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    } else {
                        // Unticked: the number of the selected template basedata is used, so a
                        // template must be chosen.
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    }
                    map.put("templatenumber", templatenumber);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                case "OcrTemplateFiledsService#getFiledInfoByNumber":
                    templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    // No file is involved. The lookup receives the business object and template
                    // number.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{businessobject, templatenumber});
                    resultList.add(resultObj);
                    break;
                case VALUE_CHECK_LICENSE:
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{});
                    resultList.add(resultObj);
                    break;
                case VALUE_VALID_AIS_USABLE:
                    // Goes to the "ais" BOS app through invokeBOSService; the form's cloud id and
                    // app id are not used.
                    resultObj = DispatchServiceHelper.invokeBOSService("ais", interfaceName, methodName, new Object[]{});
                    resultList.add(resultObj);
                    break;
                case VALUE_RED_CLAUSE_CHANGE:
                    String redStr = entity.getString(KEY_RED_STR);
                    // This KDBizException is caught by the catch at the end of this method, so the
                    // user sees the generic failure tip.
                    if (StringUtils.isEmpty(redStr)) {
                        throw new KDBizException("红线条款内容为空.");
                    }
                    map.put("redStr", redStr);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                case VALUE_TIEFIELDS:
                    // 这里存储编码，多个方案的话，存储多个值，逗号隔开
                    // 获取基础资料对应方案的编号
                    DynamicObjectCollection plans = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    // Joins the plan numbers with commas. For example, plans A01 and A02 give
                    // "A01,A02", and no selection gives "".
                    String numbers = plans.stream().map(plan -> ((DynamicObject) plan.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{numbers});
                    resultList.add(resultObj);
                    break;
                // createTie 需要上传文档 和 页区间
                case VALUE_TIE_CREATE_TASK:
                    // The page range is passed on as entered and may be empty. Only the bill id is
                    // checked below.
                    String pageListStr = entity.getString(KEY_PAGE_LIST_STR);
                    String billIdStr = entity.getString(KEY_BILL_ID);
                    DynamicObjectCollection planObjCol = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    // Same comma-joined plan numbers as for getAllTieFields. The "fbasedataid"
                    // entry of each multi-select row holds the plan object.
                    String planNumber = planObjCol.stream().map(plan -> ((DynamicObject) plan.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    map.put("planNumber", planNumber);
                    // An empty bill id stops the tie create task before any file is read.
                    if (StringUtils.isEmpty(billIdStr)) {
                        throw new KDBizException("红线条款内容为空.");
                    }

                    map.put("pageListStr", pageListStr);
                    map.put(BILLID, billIdStr);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                // The three query methods share one path. Each takes only the task id, normally
                // filled in by the matching create call on an earlier click.
                case VALUE_TIE_QUERY_TASK:
                case VALUE_TDA_QUERY_TASK:
                case VALUE_COMPLEX_EXTRACT_QUERY_TASK:
                    String taskId = entity.getString(TASKID);
                    // Missing task id: a tip is shown and the method returns without touching the
                    // result field.
                    if (StringUtils.isEmpty(taskId)) {
                        view.showTipNotification("任务id为空，请求失败。");
                        return;
                    }
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{taskId});
                    resultList.add(resultObj);
                    break;
                case VALUE_TDA_CREATE_TASK:
                    // Unlike tie create, an empty bill id is not checked here and goes to the
                    // service as "".
                    String tdaplannumber = entity.getString(KEY_TDA_PLAN);
                    map.put(BILLID, entity.getString(KEY_BILL_ID));
                    map.put("tdaPlanNumber", tdaplannumber);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                case VALUE_EXTRACTVARIABLESSITE:
                    // Reads the exparam_tag field, which holds the actual extraction variables,
                    // rather than the exparam field shown on the form.
                    String extractStr = entity.getString(KEY_EXTRACT_VARIABLE_SITE_TAG);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{extractStr});
                    resultList.add(resultObj);
                    break;
                case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                    // The business task id is read as a long and put under "taskId". The helper
                    // turns it back into a string.
                    long bizTaskId = entity.getLong("biztaskid");
                    // Callback text is parsed as JSON in the helper, so text that is not JSON
                    // makes the call fail there.
                    String callbackStr = entity.getString("callback");
                    boolean useAttachPath = entity.getBoolean("useAttachPath");
                    boolean extracttable = entity.getBoolean("extracttable");
                    boolean extractimageindoc = entity.getBoolean("extractimageindoc");
                    String tableouttype = entity.getString("tableouttype");
                    map.put("taskId", bizTaskId);
                    map.put("callBackInfo", callbackStr);
                    map.put("useAttachPath", useAttachPath);
                    map.put("tableOutType", tableouttype);
                    map.put("extracttable", extracttable);
                    map.put("extractimageindoc", extractimageindoc);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                // Any other selection, including none of these cases, shows a tip and leaves the
                // result field unchanged.
                default:
                    view.showTipNotification("未知处理，请联系管理员处理。");
                    return;
            }
            // For file-based methods with no uploaded files the helper makes no call, and the
            // field receives an empty JSON array.
            model.setValue(KEY_RESULTAP, SerializationUtils.toJsonString(resultList));
        } catch (Exception e) {
            logger.error("调用mservice失败...", e);
            view.showTipNotification("请求失败，系统异常，请查看日志。");
        }
    }


    /**
     * 读取页面缓存中的上传附件，按接口方法调用对应微服务，结果放入resultList；
     * 创建任务类接口会把返回的任务id回写到界面
     */
    private void getTempFileAndReqMservice(IFormView view, Map<String, Object> map, List<Object> resultList, String interfaceMethod) throws IOException {
        // Logs only; execution continues either way. The caller always puts at least five keys in
        // the map.
        if (map.isEmpty()) {
            logger.error("必要入参为空，结束。。。");
        }
        Object cloudidObj = map.get(CLOUDID);
        Object appidObj = map.get(APPID);
        Object interfaceNameObj = map.get("interfaceName");
        Object methodNameObj = map.get("methodName");
        Object businessobjectObj = map.get(BUSINESSOBJECT);
        Object classifyIdObj = map.get("classifyId");
        Object templatenumberObj = map.get("templatenumber");
        Object planNumberObj = map.get("planNumber");
        Object redStrObj = map.get("redStr");
        Object pageListObj = map.get("pageListStr");
        Object billIdObj = map.get(BILLID);
        Object tdaPlanNumberObj = map.get("tdaPlanNumber");
        Object taskIdObj = map.get("taskId");
        Object callBackInfoObj = map.get("callBackInfo");
        Object useAttachPath = map.get("useAttachPath");
        Object extracttableObj = map.get("extracttable");
        // Defaults to true when the key is absent, which is the case for every method except
        // complex extract.
        boolean extractTable = true;
        if (extracttableObj != null) {
            extractTable = Boolean.parseBoolean(extracttableObj.toString());
        }
        Object extractimageindocObj = map.get("extractimageindoc");
        boolean extractimageindoc = true;
        if (extractimageindocObj != null) {
            extractimageindoc = Boolean.parseBoolean(extractimageindocObj.toString());
        }
        Object tableOutTypeObj = map.get("tableOutType");
        String tableOutType = "";
        if (tableOutTypeObj != null) {
            tableOutType = tableOutTypeObj.toString();
        }
        // Stays null unless the complex extract branch supplied a task id.
        String bizTaskId = null;
        if (taskIdObj != null) {
            bizTaskId = taskIdObj.toString();
        }
        JSONObject callBackInfo = null;
        if (callBackInfoObj != null) {
            callBackInfo = JSON.parseObject(callBackInfoObj.toString());
        }
        // Absent keys leave these defaults: "" for text, 0 for the classify id and false for
        // useAttachPath.
        boolean useAttachPathBool = false;
        String cloudid = "",
                appid = "",
                interfaceName = "",
                methodName = "",
                businessobject = "";
        long classifyId = 0L;
        String templatenumber = "";
        String redStr = "";
        String pageListStr = "", billIdStr = "";

        String planNumber = "", tdaPlanNumber = "";
        if (cloudidObj != null) {
            cloudid = cloudidObj.toString();
        }
        if (appidObj != null) {
            appid = appidObj.toString();
        }
        if (interfaceNameObj != null) {
            interfaceName = interfaceNameObj.toString();
        }
        if (methodNameObj != null) {
            methodName = methodNameObj.toString();
        }
        if (businessobjectObj != null) {
            businessobject = businessobjectObj.toString();
        }
        if (classifyIdObj != null) {
            // Parsed from the classifier's primary key text. A non-numeric key would throw
            // NumberFormatException.
            classifyId = Long.parseLong(classifyIdObj.toString());
        }

        if (templatenumberObj != null) {
            templatenumber = templatenumberObj.toString();
        }
        if (redStrObj != null) {
            redStr = redStrObj.toString();
        }
        if (pageListObj != null) {
            pageListStr = pageListObj.toString();
        }
        if (billIdObj != null) {
            billIdStr = billIdObj.toString();
        }
        if (planNumberObj != null) {
            planNumber = planNumberObj.toString();
        }
        if (tdaPlanNumberObj != null) {
            tdaPlanNumber = tdaPlanNumberObj.toString();
        }
        if (useAttachPath != null) {
            useAttachPathBool = Boolean.parseBoolean(useAttachPath.toString());
        }


        // 存储类型分：tmp以及att；附件信息从pageCache里取
        IPageCache cache = view.getService(IPageCache.class);
        String tmpAttInfo = cache.get("TampAttCache" + this.getView().getPageId());
        JSONObject attMap = (JSONObject) JSON.parse(tmpAttInfo);
        // Files of the first attachment field drive the loop below. One service call is made per
        // file.
        JSONArray atts = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD);
        JSONArray atts2 = null;
        // Compare files are read only for TDA create; atts2 stays null for every other method.
        if (interfaceMethod.equalsIgnoreCase(VALUE_TDA_CREATE_TASK)) {
            atts2 = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD_2);
        }
        // Each file yields its own result in resultList. With no uploads nothing is called and the
        // list stays empty.
        for (int i = 0; i < atts.size(); i++) {
            // Starts as "tmp" for every file because the classifier branch changes it within an
            // iteration.
            String storageType = "tmp";
            String filePath = String.valueOf(((JSONObject) atts.get(i)).get("url"));
            String fileName = String.valueOf(((JSONObject) atts.get(i)).get("name"));
            // Extension without the dot: "contract.pdf" gives "pdf", and a name with no dot gives
            // "".
            String fileType = Files.getFileExtension(fileName);
            // A missing size becomes the text "null" and fails to parse as a long.
            long fileSize = Long.parseLong(String.valueOf(((JSONObject) atts.get(i)).get("size")));
            Object resultObj = null;
            switch (interfaceMethod) {
                // 分类器
                case VALUE_CLASSIFY:
                    // The storage type is read as "tmp" before the variable is changed to "att".
                    // The source file is therefore always read from temporary storage, while "att"
                    // is the value passed to the service. Keep this order; swapping these two
                    // lines would change where the file is read from. The variable starts as "tmp"
                    // again for each file.
                    StorageTypeEnum temp = StorageTypeEnum.getStorageTypeEnum(storageType);
                    storageType = "att";
                    // 先将临时文件转存到附件库，拿到文件路径
                    byte[] fileBytes;
                    try (InputStream fileIn = CvpFileServiceUtils.getFileIn(temp, filePath)) {
                        fileBytes = IOUtils.toByteArray(fileIn);
                    }
                    // The file is saved under a fixed name whatever its real type. The saved path
                    // is deleted once the service call returns or throws.
                    String file = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "ces1.jpg", fileBytes);
                    try {
                        resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{businessobject, classifyId,
                                fileName, fileType, fileSize, file, storageType});
                        resultList.add(resultObj);
                    } finally {
                        FileServiceFactory.getAttachmentFileService().delete(file);
                    }
                    break;
                // The file goes to the service as a data-URL Base64 string built by
                // getBase64StrByUrl. Nothing is copied to the attachment store.
                case VALUE_OCRIMAGE:
                    // Base64格式
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{businessobject,
                            templatenumber, getBase64StrByUrl(filePath, fileName)});
                    resultList.add(resultObj);
                    break;
                case VALUE_RED_CLAUSE_CHANGE:
                    // 获取红线内容
                    byte[] docBytes;
                    // The temporary upload is copied into the attachment store so the service can
                    // be given an attachment path.
                    try (InputStream docInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath)) {
                        docBytes = IOUtils.toByteArray(docInputStream);
                    }
                    String fname = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                    // 存到附件库中
                    String docAttaPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fname, docBytes);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{docAttaPath,
                            redStr});
                    resultList.add(resultObj);
                    break;
                case VALUE_TIE_CREATE_TASK:
                    // 创建体现任务具体操作
                    byte[] bytes;
                    // Same copy from temporary to attachment storage as the red clause branch,
                    // under a new random name.
                    try (InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath)) {
                        bytes = IOUtils.toByteArray(in);
                    }
                    String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                    // 存到附件库中
                    String attPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
                    // Argument order: attachment path, page range, comma-joined plan numbers,
                    // business object, bill id.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{attPath, pageListStr,
                            planNumber, businessobject, billIdStr});
                    if (resultObj != null) {
                        // The task id is taken only when errorCode is 0 and data is present. Data
                        // is itself JSON whose "taskId" fills the taskid field. With several
                        // files, each success overwrites it, so the last one remains.
                        AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                        if (algoResultData != null && 0 == algoResultData.getErrorCode() && algoResultData.getData() != null) {
                            Object data = algoResultData.getData();
                            if (data != null) {
                                JSONObject jsonObject = JSON.parseObject(data.toString());
                                String taskId = jsonObject.getString("taskId");
                                this.getModel().setValue(TASKID, taskId);
                            }
                        }
                    }
                    resultList.add(resultObj);
                    break;
                case VALUE_TDA_CREATE_TASK:
                    byte[] baseBytes;
                    // The base file is saved under its original upload name, not a random one.
                    try (InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath)) {
                        baseBytes = IOUtils.toByteArray(baseIn);
                    }
                    // 存到附件库中
                    String baseAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, baseBytes);
                    // The base file is saved to the attachment store before this check runs. When
                    // atts2 is null, that saved file is deleted and the method returns with
                    // resultList unchanged.
                    if (atts2 == null) {
                        FileServiceFactory.getAttachmentFileService().delete(baseAttPath);
                        view.showTipNotification("请上传比对文件。");
                        return;
                    }
                    // Compare file i pairs with base file i, so the second panel needs at least as
                    // many uploads as the first or this index fails.
                    String compareUrl = String.valueOf(((JSONObject) atts2.get(i)).get("url"));
                    String compareName = String.valueOf(((JSONObject) atts2.get(i)).get("name"));
                    byte[] compareBytes;
                    try (InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareUrl)) {
                        compareBytes = IOUtils.toByteArray(compareIn);
                    }
                    // 存到附件库中
                    String compareAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, compareName, compareBytes);
                    // Argument order: base path, compare path, TDA plan number, bill id.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{baseAttPath, compareAttPath,
                            tdaPlanNumber, billIdStr});
                    if (resultObj != null) {
                        // Same task id write-back as tie create, read from the "taskId" member of
                        // data.
                        AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                        if (algoResultData != null && 0 == algoResultData.getErrorCode() && algoResultData.getData() != null) {
                            Object data = algoResultData.getData();
                            if (data != null) {
                                JSONObject jsonObject = JSON.parseObject(data.toString());
                                String taskId = jsonObject.getString("taskId");
                                this.getModel().setValue(TASKID, taskId);
                            }
                        }
                    }
                    resultList.add(resultObj);
                    break;
                case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                    // When useAttachPath is set, the file is copied to the attachment store and
                    // that path replaces the temporary URL. Otherwise the temporary URL itself is
                    // sent.
                    if (useAttachPathBool) {
                        byte[] bytes2;
                        try (InputStream in2 = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath)) {
                            bytes2 = IOUtils.toByteArray(in2);
                        }
                        String name2 = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                        // 存到附件库中
                        filePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name2, bytes2);
                    }
                    // Argument order: business task id (may be null), file path, table and image
                    // extraction flags, table output type, parsed callback.
                    Object result = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{bizTaskId,
                            filePath, extractTable, extractimageindoc, tableOutType, callBackInfo});
                    if (result != null) {
                        logger.info("result:{}", result);
                        AlgoResultData algoResultData = JSON.parseObject(result.toString(), AlgoResultData.class);
                        // Here data itself, as text, becomes the task id rather than a "taskId"
                        // member inside it.
                        if (0 == algoResultData.getErrorCode() && algoResultData.getData() != null) {
                            Object data = algoResultData.getData();
                            if (data != null) {
                                getModel().setValue(TASKID, data.toString());
                            }
                        }
                    }
                    resultList.add(result);
                    break;
                // callCVPmservice calls this helper only for the six handled methods, so this
                // branch is not reached from it.
                default:
                    view.showTipNotification("未知错误，请联系管理员处理。");
                    break;
            }
        }
    }

    /**
     * 通过文件路径获取Base64流
     *
     * @param tempUrl  文件地址
     * @param fileName 文件名称
     * @return 带data前缀的Base64字符串
     */
    private String getBase64StrByUrl(String tempUrl, String fileName) {
        // Text after the last dot: "scan.PNG" gives "PNG", which is lowercased below. "archive"
        // and "a." both give "" and are rejected.
        String suffixStr = (fileName != null && fileName.contains(".")) ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        // 从临时库下载文件内容
        if (StringUtils.isEmpty(suffixStr) || StringUtils.isEmpty(suffixStr.trim())) {
            throw new KDBizException("文件格式识别失败，请稍后再试。");
        }
        // Reads straight from the platform's temporary file cache by URL, unlike the other
        // branches, which go through CvpFileServiceUtils.
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = downLoad.getInputStream(tempUrl)) {
            String fileBase64Str = OcrControlUtils.getFileBase64ByIO(inputStream);
            // Locale.ENGLISH keeps lowercasing independent of the server's default locale, so
            // "JPG" always matches "jpg".
            switch (suffixStr.toLowerCase(Locale.ENGLISH)) {
                case "jpg":
                case "jpeg":
                    fileBase64Str = "data:image/jpeg;base64,".concat(fileBase64Str);
                    break;
                case "png":
                    fileBase64Str = "data:image/png;base64,".concat(fileBase64Str);
                    break;
                case "pdf":
                    fileBase64Str = "data:application/pdf;base64,".concat(fileBase64Str);
                    break;
                // Only jpg/jpeg, png and pdf get a data-URL prefix. This exception is caught just
                // below and replaced by the generic upload failure message.
                default:
                    throw new KDBizException("未知文件格式，请稍后再试。");
            }
            return fileBase64Str;
        } catch (Exception e) {
            logger.error("上传过程处理失败", e);
            throw new KDBizException("上传处理失败，请联系管理员处理。");
        }
    }
}
