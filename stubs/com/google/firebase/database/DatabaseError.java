/*
 * Replacement for the Realtime Database error; the in-process tree never fails a read.
 */
package com.google.firebase.database;

/**
 * Empty here; the real class carries a code and message.
 */
public class DatabaseError {
}
