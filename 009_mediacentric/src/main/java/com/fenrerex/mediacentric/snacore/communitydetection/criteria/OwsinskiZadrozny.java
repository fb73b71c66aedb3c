package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

/**
 * Owsinski-Zadrozny criterion: the Zahn-Condorcet criterion with a
 * configurable alpha coefficient.
 */
public class OwsinskiZadrozny extends ZahnCondorcet {

    /**
     * Creates a quality function using the Owsinski-Zadrozny criterion.
     *
     * @param alpha a scalar between 0 and 1; other values keep the default
     */
    public OwsinskiZadrozny(double alpha) {
        super();
        name = "OwsinskiZadrozny";
        // Values outside [0, 1], including NaN, leave the 0.5 set by the ZahnCondorcet
        // constructor.
        if (alpha >= 0 && alpha <= 1) {
            this.alpha = alpha;
        }
    }

    @Override
    public String toString() {
        return getName() + " with alpha= " + alpha;
    }
}
