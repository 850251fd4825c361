/*
 * Combines reading and writing on one shared position.
 */
package com.velnenor.jasset.io;

public interface IoBlock extends InputBlock, OutputBlock {

}
