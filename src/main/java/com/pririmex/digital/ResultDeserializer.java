package com.pririmex.digital;

import java.lang.reflect.Type;
import java.util.ArrayList;

import l7.f_2;
import l7.i_2;
import l7.j_2;
import l7.k_2;
import l7.n_2;

/*
Deserializer for a `SurveyManifest`.
Breakdown of initial parsing:
 - An empty string yields an empty SurveyManifest
 - Get the root object, or return null if the element is not an object
 - Initialize the builder to parse `ActionGroup`s using the ActionGroupDeserializer
 - `collect(...)` the ActionGroups from the root object and put them in the elements array
 */
class ResultDeserializer extends NodeCollector implements j_2<SurveyManifest> {
    @Override
    public SurveyManifest a(k_2 json, Type typeOfT,
            i_2 context) {
        String jsonString = json.toString();
        // A value whose text form is two quote characters yields a manifest with null type and
        // null elements, before any root lookup.
        if(jsonString.equals("\"\"")){
            return new SurveyManifest(null, null);
        }
        n_2 root;
        // An IllegalStateException here makes the whole result null instead of propagating.
        try {
            root = json.h();
        } catch (IllegalStateException ise) {
            return null;
        }

        // Each call builds its own builder so nested ActionGroups go through
        // ActionGroupDeserializer.
        f_2 builder = new f_2();
        builder.c(ActionGroup.class, new ActionGroupDeserializer());

        ArrayList<ActionGroup> elements = new ArrayList<>();
        collect(root, elements, builder, ActionGroup.class);

        return new SurveyManifest(root.L("Type").o(), elements);
    }
}
