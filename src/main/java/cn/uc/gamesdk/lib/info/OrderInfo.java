/*
 * Mutable bean of a finished payment's order id, amount and pay way, handed with a result code to
 * the game's listener by PayLauncher.notifyPayResult.
 */
package cn.uc.gamesdk.lib.info;

/**
 * 支付结果订单信息，交给游戏
 * 
 */
public class OrderInfo {

	private String orderId;
	private float orderAmount;
	private int payWay;
	private String payWayName;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId( String orderId ) {
		this.orderId = orderId;
	}

	public float getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount( float orderAmount ) {
		this.orderAmount = orderAmount;
	}

	public int getPayWay() {
		return payWay;
	}

	public void setPayWay( int payWay ) {
		this.payWay = payWay;
	}

	public String getPayWayName() {
		return payWayName;
	}

	public void setPayWayName( String payWayName ) {
		this.payWayName = payWayName;
	}
}
