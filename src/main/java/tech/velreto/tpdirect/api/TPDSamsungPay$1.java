/*
 * Implements the Samsung Pay SDK StatusListener interface within the api package.
 */
package tech.velreto.tpdirect.api;

import com.samsung.android.sdk.samsungpay.v2.StatusListener;

class TPDSamsungPay$1 implements StatusListener {

}
