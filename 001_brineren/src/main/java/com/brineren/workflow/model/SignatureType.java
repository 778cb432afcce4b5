package com.brineren.workflow.model;

/**
 * What a user gave to sign an approval electronically. The name is what is stored and reported.
 */
public enum SignatureType
{
    /** No signature was asked for */
    NONE,
    /** The user's password (or one-time password) */
    PASSWORD,
    /** The user's name and password (or one-time password) */
    USERID_AND_PASSWORD
}
