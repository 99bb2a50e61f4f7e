/*
 * Declares an empty class with no members or behaviour.
 */
package com.ixrino.taskreminder.db

class `TaskData$$ExternalSyntheticBackport0`
