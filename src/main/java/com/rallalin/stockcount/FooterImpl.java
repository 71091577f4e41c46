/*
 * A single-method callback for reacting to a footer click.
 */
package com.rallalin.stockcount;

public interface FooterImpl {
    void footerClick();
}
