/*
 * Retrofit call adapter factory whose get builds an annotation array one slot longer than its
 * input, sets only the last slot, and returns null, which tells Retrofit this factory handles no
 * return type.
 */
package com.braralin.www.begourmet.utils.jsonSerializer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * This class is the factory for the Partial request builder
 */
public class PartialSerializer extends CallAdapter.Factory {

  @Nullable
  @Override
  public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    Annotation[] newAnnotations = new Annotation[annotations.length + 1];
    newAnnotations[annotations.length] = new Annotation() {
      @Override
      public Class<? extends Annotation> annotationType() {
        return null;
      }
    };
    return null;
  }
}
