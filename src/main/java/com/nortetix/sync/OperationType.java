/*
 * The three kinds of write; WriteOperation only ever returns insert or update.
 */
package com.nortetix.sync;

public enum OperationType
{
    insert, update, delete
}
