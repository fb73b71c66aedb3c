package com.fenrerex.mediacentric.commons.camel;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Decides whether a document may spawn child documents (images of a post, linked pages): only a
 * document that is not itself a child does, so derived documents never multiply.
 */
public final class Breeder {

    private Breeder() {
    }

    public static boolean shallIBreed(ReadOnlyExchangeWrapper exchange) {
        Object father = exchange.getIn().getHeader("mc_doc_father_uid");
        return father == null || father.toString().isEmpty();
    }
}
