/*
 * A common Serializable base type shared by the home models here.
 */
package com.melvarix.scriptureplus.models.home

import java.io.Serializable

abstract class AbstractContent : Serializable {}
