/*
 * Single Retrofit call that fetches a list of DocumentType entries from identity/document-type,
 * relative to the base URL, sending the supplied headers.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.DocumentType;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

public interface IdentityClient {

    @GET("identity/document-type")
    Call<List<DocumentType>> GetDocumentTypes(@HeaderMap Map<String, String> headers);
}
