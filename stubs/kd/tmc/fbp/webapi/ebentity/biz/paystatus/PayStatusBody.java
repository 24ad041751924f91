// Replacement for the treasury base library's bank pay status request body (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

/**
 * 银企付款状态报文体
 */
public class PayStatusBody {
}
