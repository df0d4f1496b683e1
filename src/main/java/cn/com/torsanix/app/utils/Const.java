/*
 * Holds the web-service endpoint paths the app calls, plus the account values sent with the one
 * absolute address. Every member is a compile-time String constant, so the class is used only
 * through static references. The relative paths are joined by the caller onto some base address.
 * Most end in '?' so a query string can follow directly; the login path and the absolute address
 * do not. Paths also differ in letter case, and four of them begin with '/'.
 */
package cn.com.torsanix.app.utils;

/**
 * 常量包
 * 
 * 
 */

public class Const {

	/*************************** URL ***************************/

	public static final String URL_DENGLU = "webservice/public/ediappservice.asmx/AppLoginJson";

	/**
	 * Same service as the other relative paths; only the method name after asmx/ changes between
	 * entries.
	 */
	public static final String URL_RECENT_WAYBILL = "webservice/public/ediappservice.asmx/AppGetWaybillListRecentlyJson?";

	public static final String URL_YUNDANRULU_YUNDAN = "webservice/public/ediappservice.asmx/AppGetWaybillListJson?";

	public static final String URL_YUNDANRULU_KEHU = "webservice/public/ediappservice.asmx/AppGetCustomerListJson?";

	public static final String URL_YUNDANRULU_TIJIAO = "webservice/public/ediappservice.asmx/AppReceiveWaybillJson?";

	/**
	 * This is the only absolute URL; the rest are relative paths, so this one must not get a base
	 * prefixed. Its UserName (COMPANY_USERNAME), Pwd (COMPANY_PASSWORD) and ContextKey go in the
	 * request's form body, not in the address.
	 */
	public static final String URL_COMPANY = "http://api.carrier.example/WebService/Public/EdiAppService.asmx/AppGetNodeFileListJson";

	/**
	 * Sent with COMPANY_PASSWORD only on the URL_COMPANY request.
	 */
	public static final String COMPANY_USERNAME = "YOUR_USERNAME";

	public static final String COMPANY_PASSWORD = "YOUR_PASSWORD";

	public static final String URL_CITYLIST = "webservice/public/ediappservice.asmx/AppGetRegionListJson?";

	public static final String URL_YICHANG_LEIXING = "webservice/public/ediappservice.asmx/AppGetSignErrorTypeJson?";

	public static final String URL_GENGZONGLEI = "webservice/public/ediappservice.asmx/AppGetTrackStateJson?";

	public static final String URL_GENGZONGTIJIAO = "webservice/public/ediappservice.asmx/AppReceiveWaybillTrackJson?";

	public static final String URL_JIEDIAN = "webservice/public/ediappservice.asmx/AppGetScanStateJson?";

	public static final String URL_JIEDIANXINXI = "webservice/public/ediappservice.asmx/AppReceiveNodeScanJson?";

	public static final String URL_QIANSHOU = "webservice/public/ediappservice.asmx/AppReceiveWaybillSignJson?";

	public static final String URL_GENGZONGCHAXUN = "webservice/public/ediappservice.asmx/AppGetWaybillTrackJson?";

	public static final String URL_CHELIANGRENWU = "webservice/public/ediappservice.asmx/AppGetVehTaskJson?";

	public static final String URL_PIYUNDANXI = "webservice/public/ediappservice.asmx/AppGetVehTaskDtlListJson?";

	public static final String URL_CHELIANGTIJIAO = "webservice/public/ediappservice.asmx/AppReceiveVehTaskTrackJson?";

	public static final String URL_CHELIANGRENWU_LIST = "webservice/public/ediappservice.asmx/AppGetVehTaskListJson?";

	/**
	 * This path and the next start with '/', unlike the login path above, so joining with a base
	 * ending in '/' gives a different string for each.
	 */
	public static final String URL_PRINT = "/webservice/public/ediappservice.asmx/AppGetBarCodeListByCodeJson?";

	/**
	 * Lives under webservice/share instead of webservice/public, unlike every other relative path
	 * here.
	 */
	public static final String URL_BARCODE_BIND = "/webservice/share/ediappservice.asmx/AppReceiveBarCodeJson?";
	
	public static final String URL_PUSH_MESSAGE = "WebService/Public/EdiAppService.asmx/AppGetPushMessageListJson?";
	
	/**
	 * This method name, like URL_UPDATE_MESSAGE_STATE and URL_UPLOAD_ID, has no Json suffix.
	 */
	public static final String URL_NEW_MESSAGE = "/WebService/Public/EdiAppService.asmx/AppGetPushMessageLookList?";
	
	public static final String URL_UPDATE_MESSAGE_STATE = "WebService/Public/EdiAppService.asmx/AppUpdatePushMessageState?";
	
	public static final String URL_RECEIVE_POSITION = "WebService/Public/EdiAppService.asmx/AppReceivePositionMessageJson?";
	
	public static final String URL_UPLOAD_ID = "/WebService/Public/EdiAppService.asmx/AppLoadBaiduID?";
	
}
