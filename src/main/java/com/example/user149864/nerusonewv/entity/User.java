/*
 * Mutable holder for the credentials, with fields named like the usuario and senha keys of the
 * login request body.
 */
package com.example.user149864.nerusonewv.entity;

public class User {

    private String usuario;
    private String senha;

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
