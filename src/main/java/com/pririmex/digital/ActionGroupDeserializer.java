package com.pririmex.digital;

import java.lang.reflect.Type;
import java.util.ArrayList;

import l7.f_2;
import l7.i_2;
import l7.j_2;
import l7.k_2;
import l7.n_2;

/*
Deserializer for an `ActionGroup` / `Block`.
Breakdown of initial parsing:
 - Get the root object
 - Initialize the builder to parse actions using the ActionDeserializer
 - `collect(...)` the actions from the root object and put them in the elements array
 */
class ActionGroupDeserializer extends NodeCollector implements j_2<ActionGroup> {
    @Override
    public ActionGroup a(k_2 json, Type typeOfT,
            i_2 context) {
        // Unlike ResultDeserializer, nothing here catches an IllegalStateException from this call.
        n_2 root = json.h();

        // Each group gets its own builder with the Action deserializer registered.
        f_2 builder = new f_2();
        builder.c(Action.class, new ActionDeserializer());

        ArrayList<Action> elements = new ArrayList<>();
        collect(root, elements, builder, Action.class);

        return new ActionGroup(root.L("Type").o(), elements);
    }
}
