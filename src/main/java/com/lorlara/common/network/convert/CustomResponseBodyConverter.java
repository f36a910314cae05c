/*
 * Converts a Retrofit response body by first checking the server's common result envelope and only
 * then decoding the typed payload. The body is read once into a string, parsed as BaseResult for
 * its status, and the same text is fed to the Gson adapter for T.
 */
package com.lorlara.common.network.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.lorlara.common.bus.RxBus;
import com.lorlara.common.config.LoginTokenInvalidEvent;
import com.lorlara.common.network.NetWorkError;
import com.lorlara.common.network.base.BaseResult;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class CustomResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;
    
    public CustomResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // string() reads the whole body, which can be consumed only once, so the text is kept for
        // both parses.
        String json = value.string();
        BaseResult baseResult = gson.fromJson(json, BaseResult.class);
        if (baseResult.isInvalid()) {
            // The event is posted before the success check, so listeners learn of an invalid token
            // even when the call then fails.
            RxBus.INSTANCE.post(new LoginTokenInvalidEvent());
        }
        if (!baseResult.isSuccess()) {
            // The server's code and message reach the caller as the conversion error, in place of
            // a decoded T.
            throw new NetWorkError(baseResult.getCode(), baseResult.getMsg());
        }
        T t = adapter.fromJson(json);
        value.close();
        return t;
    }
}
