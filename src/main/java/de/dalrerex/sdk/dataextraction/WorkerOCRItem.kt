package de.dalrerex.sdk.dataextraction

/**
 * One page image queued for the OCR worker: the page number (from 1) and its JPEG bytes.
 */
class WorkerOCRItem(val page: Int, val bytes: ByteArray)
