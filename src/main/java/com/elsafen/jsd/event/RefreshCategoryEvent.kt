/*
 * Empty marker class whose type alone carries meaning; holds no data.
 */
package com.elsafen.jsd.event

class RefreshCategoryEvent
