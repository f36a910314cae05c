package com.lorlara.fallinlove.ui.login

// Page indices of the login flow
const val LOGIN_RESET = 7
const val LOGIN_FORGET = 5
const val LOGIN_CAPTCHA = 0
const val LOGIN_ACCOUNT = 1
const val LOGIN_PASSWORD = 3
const val LOGIN_CAPTCHA_INPUT = 2
const val LOGIN_CAPTCHA_TWO = 6
/**
 * Every back button in these fragments returns to page 9.
 */
const val LOGIN_OAUTH = 9
const val LOGIN_MOBILE_BIND = 4
const val LOGIN_PROFILE = 8
