/*
 * Callback for an API task; the api argument identifies which TPDAPIHelper call finished.
 */
package tech.velreto.tpdirect.model;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

public interface TPDTaskListener {
    void onSuccess(JSONObject jsonObject, TPDAPIHelper.TPDAPI api);

    /**
     * Failures arrive as a numeric code plus message instead of a JSON body.
     */
    void onFailure(int errorCode, String errorMsg, TPDAPIHelper.TPDAPI api);
}
