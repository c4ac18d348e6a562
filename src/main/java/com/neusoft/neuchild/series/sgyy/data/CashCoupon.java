/*
 * Serializable model with no fields of its own beyond the base class.
 */
package com.neusoft.neuchild.series.sgyy.data;

/**
 * 代金券
 */
public class CashCoupon extends BaseModel {
    private static final long serialVersionUID = 1L;
}
