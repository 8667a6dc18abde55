/*
 * Stand-in for GetJar's billing SDK: the response of a paid purchase. The billing stand-in never
 * sends one.
 */
package com.getjar.sdk.response;

import java.io.Serializable;

public class PurchaseSucceededResponse implements Serializable {
}
