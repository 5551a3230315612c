/*
 * StateAction whose behaviour is fixed by the index given at construction. Index 2 runs the
 * writeRandomSigned flow action on an ActionFlowState stack. Every other index only casts the
 * stack to FlowState.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.ActionFlowState;
import com.oblevex.justinmobile.obscured.FlowStateCodes;
import com.oblevex.justinmobile.obscured.FlowState;
import com.oblevex.justinmobile.obscured.HceStack;
import com.oblevex.justinmobile.obscured.EventViolationException;
import com.oblevex.justinmobile.obscured.StateAction;

public final class IndexedAction implements StateAction
{

    public final int index;


    public IndexedAction(int i)
    {
        index = i;
    }

    // Only index 2 does any work; the other indices just check the stack type.
    @Override
    public final void execute(HceStack stack)
        throws EventViolationException
    {
        switch (index)
        {
        // Each of these casts throws ClassCastException when the stack is not a FlowState, which
        // is the only effect of these branches.
        case 0:
            FlowState state = (FlowState)stack;
            break;

        case 1:
            FlowState state1 = (FlowState)stack;
            break;

        case 2:
            ((ActionFlowState)stack).runAction(FlowStateCodes.FlowAction.writeRandomSigned);
            break;

        case 3:
            FlowState state3 = (FlowState)stack;
            break;

        default:
            FlowState state2 = (FlowState)stack;
            break;
        }
    }

}
