/*
 * Serializable holder for the component list and combine operator; the list is final and edited in
 * place.
 */
package org.ixsaro.wavesound;

import java.io.Serializable;
import java.util.LinkedList;

import lombok.Data;

@Data
public class FunctionContainerSettings implements Serializable {
    private final LinkedList<Function> functions = new LinkedList<>();
    private FunctionContainer.CombineOperator combineOperator;
}
