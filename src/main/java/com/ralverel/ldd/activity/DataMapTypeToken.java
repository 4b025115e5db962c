/*
 * Gson type token for a HashMap<String, Object>; subclassing keeps that generic type at run time.
 */
package com.ralverel.ldd.activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class DataMapTypeToken extends TypeToken<HashMap<String, Object>>{
    public DataMapTypeToken() {}
}
