/*
 * Holds an account balance and an exchange rate as strings, plus a list of CashCoupon entries, on
 * top of BaseModel.
 */
package com.neusoft.neuchild.series.sgyy.data;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeGoods extends BaseModel {

    /**
     *代金券，兑换积分
     */
    private static final long serialVersionUID = 1L;
    /**
     * Both values default to "0" and are stored as text, so callers must parse them.
     */
    private String balance = "0";//账户余额，即还能兑换的绑币
    private String exchange_rate = "0";//绑币兑换人民币比率

    /**
     * The list is public, so it can be replaced or set to null from outside.
     */
    public List<CashCoupon> mListCashCoupon = new ArrayList<CashCoupon>(); //代金券列表

    public void addCashCoupon(CashCoupon coupon) {
        // This rebuilds the list if outside code has set it to null.
        if(mListCashCoupon == null) {
            mListCashCoupon = new ArrayList<CashCoupon>();
        }
        mListCashCoupon.add(coupon);
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getExchange_rate() {
        return exchange_rate;
    }

    public void setExchange_rate(String exchange_rate) {
        this.exchange_rate = exchange_rate;
    }
}
