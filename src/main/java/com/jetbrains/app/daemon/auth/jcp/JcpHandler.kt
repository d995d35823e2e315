package com.jetbrains.app.daemon.auth.jcp

/** The JCP side of sign-in. Nothing in the program asks anything of it yet, so it has no members. */
interface JcpHandler
