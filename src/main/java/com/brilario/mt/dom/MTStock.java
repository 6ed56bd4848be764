/*
 * Stock document that adds nothing to the goods-line document base it extends.
 */
package com.brilario.mt.dom;

public class MTStock extends MTListDocument {
}
