package com.pelledor.alade.model2;

/** 仅仅是一个标志，没有实际意义 */
public class NaviCancelEvent {}
