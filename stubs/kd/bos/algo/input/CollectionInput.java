// Stand-in for the Kingdee Cosmic platform: an algo input over a collection, read when the data set is read.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput extends Input {
    public CollectionInput(RowMeta rowMeta, Collection<Object[]> collection) {
        super(rowMeta, collection);
    }
}
