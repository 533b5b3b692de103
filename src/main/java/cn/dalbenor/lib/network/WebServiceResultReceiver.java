/*
 * Single-method callback for a web service call's text result.
 */
package cn.dalbenor.lib.network;

public interface WebServiceResultReceiver
{
    /**
     * 在主线程回调：结果文本、null、SOAP 错误文本或参数错误信息。
     */
    void onResult(String result);
}
