/*
 * Stand-in for the Firebase Realtime Database's error; the stand-in's reads never fail.
 */
package com.google.firebase.database;

/**
 * Has no code or message, unlike Firebase's DatabaseError.
 */
public class DatabaseError {
}
