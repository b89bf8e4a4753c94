/*
 * Builds endpoint URLs and starts prime requests for card and Google Pay payments. Each request
 * method checks the network first, then builds the URL from TPDSetup's server type through
 * buildUrl, then creates a task that holds the caller's TPDTaskListener and sends it. Failures
 * found here go to that listener, when there is one, as a code and a message rather than as
 * exceptions. On each card-request failure path, clearBuffers empties the caller's StringBuffers
 * in place.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;

import tech.velreto.tpdirect.model.GetGooglePayPrimeTask;
import tech.velreto.tpdirect.model.GetPrimeTask;
import tech.velreto.tpdirect.model.Securities;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

/**
 * TPDAPIHelper
 */
public class TPDAPIHelper {
	/**
	 * Sends a Google Pay prime request with no validation up front, so a bad argument only shows
	 * up as an exception from building or sending the task, and that is reported as 88004.
	 */
	protected static void sendGooglePayPrime(Context mContext, int appId, 
            String appKey, String serverType, TPDTaskListener taskListener) {
        TPDAPI tpdApi = TPDAPI.GetGooglePayPrime;
        // 沒有 listener 時即使無網路也照樣送出請求
        if (!TPDUtil.isNetworkAvailable(mContext) && taskListener != null) {
            taskListener.onFailure(-3, "Internet Unavailable", tpdApi);
            return;
        }
        
        // The host comes from TPDSetup.getServerType(); the serverType argument is only handed on
        // to the task.
        String urls = buildUrl(TPDSetup.getServerType(), tpdApi);
        
        String packageName = mContext.getPackageName();
        
        try {
            GetGooglePayPrimeTask request = new GetGooglePayPrimeTask(
                    mContext, urls, appId, appKey, packageName, serverType, 
                    taskListener, tpdApi);
            request.sendRequest();
        } catch (Exception e) {
            if (taskListener != null) {
                taskListener.onFailure(88004, "Parameter Wrong Format", tpdApi);
            }
        }
    }
	
	/**
	 * 發送獲取 Prime 请求
	 * @param cardNumberBuffer 卡号
	 * @param dueYearBuffer 卡片到期年
	 * @param dueMonthBuffer 卡片到期月
	 * @param ccvBuffer 卡片背面ccv
	 */
	protected static void requestPrime(Context mContext, int appId, 
	        String appKey, StringBuffer cardNumberBuffer, StringBuffer dueYearBuffer, 
	        StringBuffer dueMonthBuffer, StringBuffer ccvBuffer, String serverType,
	        TPDTaskListener taskListener) {
	    TPDAPI tpdApi = TPDAPI.GetPrime;
        // Unlike the Google Pay path, this check does not depend on a listener: the buffers are
        // cleared and the method returns even when taskListener is null.
        if (!TPDUtil.isNetworkAvailable(mContext)) {
            clearBuffers(cardNumberBuffer, dueMonthBuffer, dueYearBuffer, ccvBuffer);
            
            if (taskListener != null) {
                taskListener.onFailure(-3, "Internet Unavailable", tpdApi);
            }
            return;
        }
        
        String urls = buildUrl(TPDSetup.getServerType(), tpdApi);
        
	    String packageName = mContext.getPackageName();
        String securities = Securities.getDeviceId(mContext);
        
        boolean isParamsValid = (Validation.isNonZero(appId) 
                && Validation.isFilled(appKey) 
                && Validation.isNonNull(packageName)
                && Validation.hasNonNullValue(securities)
                && Validation.isValidCardNumber(cardNumberBuffer) 
                && Validation.isValidExpiry(dueYearBuffer, dueMonthBuffer));

        // The ccv is optional: an empty buffer skips its check, but a non-empty one must pass
        // isValidCcv.
        if (ccvBuffer.length() > 0) {
        	isParamsValid = isParamsValid && Validation.isValidCcv(ccvBuffer);
        }

        SDKLog.debug("TPDAPIHelper", "isParamsValid=" + isParamsValid);
        
        if (!isParamsValid) {
            clearBuffers(cardNumberBuffer, dueMonthBuffer, dueYearBuffer, ccvBuffer);
            
            if (taskListener != null) {
                taskListener.onFailure(88004, "Parameter Wrong Format", tpdApi);
            }
            return;
        }
        
        // On this path the buffers are not cleared; GetPrimeTask receives them still holding the
        // card data.
        try {
            GetPrimeTask request = new GetPrimeTask(mContext, urls, appId, appKey, 
                    packageName, securities, cardNumberBuffer, dueYearBuffer, 
                    dueMonthBuffer, ccvBuffer, serverType, taskListener, tpdApi);

            request.sendRequest();
        } catch (Exception e) {
            clearBuffers(cardNumberBuffer, dueMonthBuffer, dueYearBuffer, ccvBuffer);
            
            if (taskListener != null) {
                taskListener.onFailure(88004, "Parameter Wrong Format", tpdApi);
            }
        }
	}
	
	/**
	 * Confirm APIs return early with a redirect-host URL, and every other API gets the API host
	 * for serverType plus its path. Example: Production with GetPrime gives TPDUrls.prodApiUrl +
	 * "/directpay/getprimeforapp".
	 */
	protected static String buildUrl(TPDServerType serverType, TPDAPI tpdAPI) {
	    if (tpdAPI.equals(TPDAPI.ConfirmLinePay)) {
	        return buildLinePayUrl(serverType);
        } else if (tpdAPI.equals(TPDAPI.ConfirmJkoPay)) {
            return buildJkoPayUrl(serverType);
        } else if(tpdAPI.equals(TPDAPI.ConfirmEasyWallet)) {
            return buildEasyWalletUrl(serverType);
        }
	    // If serverType matches neither case, the host part stays "NA" and the result is "NA"
	    // followed by the path.
	    String urls = "NA";
	    switch (serverType) {
            case Sandbox: urls = TPDUrls.sandboxApiUrl; break;
            case Production: urls = TPDUrls.prodApiUrl; break;
        }
	    
	    switch (tpdAPI) {
            case GetPrime: urls += "/directpay/getprimeforapp"; break;
	        case GetCcvPrime: urls += "/direct-pay/ccv/get-prime"; break;
	        case GetGooglePayPrime: urls += "/google-pay/get-prime"; break;
	        case GetLinePayPrime: urls += "/line-pay/get-prime"; break;
	        case GetSamsungPayPrime: urls += "/samsung-pay/get-prime-mobile"; break;
	        case GetJkoPayPrime: urls += "/jko-pay/get-prime"; break;
	        case GetEasyWalletPrime: urls += "/easy-wallet/get-prime"; break;
	    }
	    
	    return urls;
	}
	
	/**
	 * Picks the redirect host instead of the API host, then always appends the LINE Pay path, so
	 * an unmatched type yields "NA/redirect/line-pay/mobile".
	 */
	private static String buildLinePayUrl(TPDServerType serverType) {
        String urls = "NA";
        switch (serverType) {
            case Sandbox: urls = TPDUrls.sandboxRedirectUrl; break;
            case Production: urls = TPDUrls.prodRedirectUrl; break;
        }
        urls += "/redirect/line-pay/mobile";
        
        return urls;
    }
	
	private static String buildJkoPayUrl(TPDServerType serverType) {
        String urls = "NA";
        switch (serverType) {
            case Sandbox: urls = TPDUrls.sandboxRedirectUrl; break;
            case Production: urls = TPDUrls.prodRedirectUrl; break;
        }
        urls += "/redirect/jko-pay/mobile";
        
        return urls;
    }
	
	private static String buildEasyWalletUrl(TPDServerType serverType) {
        String urls = "NA";
        switch (serverType) {
            case Sandbox: urls = TPDUrls.sandboxRedirectUrl; break;
            case Production: urls = TPDUrls.prodRedirectUrl; break;
        }
        urls += "/redirect/easy-wallet/mobile";
        
        return urls;
    }
	
	/**
	 * delete(0, length) empties each buffer in place, so any other holder of the same
	 * StringBuffer, such as the calling TPDCard, sees it empty afterwards. The parameters put
	 * month before year.
	 */
	protected static void clearBuffers(
            StringBuffer cardNumberBuffer, 
            StringBuffer dueMonthBuffer, 
            StringBuffer dueYearBuffer, 
            StringBuffer ccvBuffer) {
        cardNumberBuffer.delete(0, cardNumberBuffer.length());
        dueMonthBuffer.delete(0, dueMonthBuffer.length());
        dueYearBuffer.delete(0, dueYearBuffer.length());
        ccvBuffer.delete(0, ccvBuffer.length());
    }
	
	/**
	 * Get values pick API-host paths in buildUrl, Confirm values pick redirect-host paths, and
	 * listeners switch on the value to route results.
	 */
	public enum TPDAPI {
		GetPrime,
		GetCcvPrime,
        GetGooglePayPrime,
		GetLinePayPrime,
        GetSamsungPayPrime,
        GetJkoPayPrime,
        GetEasyWalletPrime,
		ConfirmLinePay,
        ConfirmJkoPay,
        ConfirmEasyWallet
	}
}
