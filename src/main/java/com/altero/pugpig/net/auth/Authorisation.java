package com.altero.pugpig.net.auth;

/**
 * Authorisation change notifications; the change type travels as the "type" extra of the
 * AuthorisationUpdated broadcast.
 */
public class Authorisation
{
    public enum ChangeType
    {
        userinfo
    }
}
