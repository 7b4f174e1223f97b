package com.pelledor.alade.model2;

/**
 * Empty type with no state; only its type or identity carries meaning.
 */
public class UploadContactDialogEvent {}
