/*
 * Serializable bundle model with getters only: id defaults to -1 and pay status to 0 when no value
 * is filled in, while name and price are kept as text.
 */
package com.neusoft.neuchild.series.sgyy.data;

/**
 * The series bundle: all books of a series sold together.
 */
public class BookPackage extends BaseModel {
    private static final long serialVersionUID = 1L;
    private int id = -1;
    private String name;
    private String price;
    private int pay_status = 0;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getPay_status() {
        return pay_status;
    }
}
