package com.neusoft.neuchild.series.sgyy.data;

import java.io.Serializable;

/**
 * Serializable base of the store's models.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
