package com.pririmex.digital;

/**
 * A block of a survey manifest; ActionGroup is its kind.
 */
abstract class Block {
}
