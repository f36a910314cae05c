package com.lorlara.common.extension

import android.content.Intent

/** The flags are added to this Intent, which is returned. */
fun Intent.singleTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

/** Back to the running instance: the activities above it are closed. */
fun Intent.single(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

@JvmName("singleTopOf")
fun singleTop(intent: Intent): Intent = intent.singleTop()

@JvmName("newTaskOf")
fun newTask(intent: Intent): Intent = intent.newTask()
