package com.elsafen.jsd.event

/**
 * Alarm the login page or the register page
 *
 */
class LoginRegisterEvent
