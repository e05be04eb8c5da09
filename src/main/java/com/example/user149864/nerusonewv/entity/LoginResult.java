/*
 * Holds one element of the login reply array, with fields named after its JSON keys response,
 * message and url.
 */
package com.example.user149864.nerusonewv.entity;

// Resposta do servidor de vendas ao login, lida pelo Gson
public class LoginResult {

    private boolean response;
    private String message;
    private String url;

    public boolean getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
