package com.ibm.correlation.rules;

/**
 * The parts of a rule that hold expressions. Each has one name, which is both the Java method that
 * the generated code implements for it and the part's name in a location.
 */
public enum ResponseInfo
{
    ON_DETECTION("onDetection"),
    ON_NEXT_EVENT("onNextEvent"),
    ON_ACTIVATION("onActivation"),
    ON_DEACTIVATION("onDeactivation"),
    ON_TIME_OUT("onTimeOut"),
    ON_TIME_WINDOW_COMPLETE("onTimeWindowComplete"),
    ACTIVATE_ON_EVENT("activateOnEvent"),
    DEACTIVATE_ON_EVENT("deactivateOnEvent"),
    GROUPING_KEY_ACTIVATE_ON_EVENT("groupingKeyActivateOnEvent"),
    GROUPING_KEY_DEACTIVATE_ON_EVENT("groupingKeyDeactivateOnEvent"),
    VARINITIALIZER("variableInitializer"),
    FILTERINGPREDICATE("filteringPredicate"),
    GROUPING_KEY_COMPUTED_VALUE("groupingKeyComputedValue");

    private final String name;

    ResponseInfo(String name)
    {
        this.name = name;
    }

    public String asMethod()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    /**
     * The name of the part with the given index, for example "onDetection[1]".
     */
    public String toString(int index)
    {
        return name + "[" + index + "]";
    }

    /**
     * The name of the part with the given label, for example "onDetection[notify]".
     */
    public String toString(String label)
    {
        return name + "[" + label + "]";
    }

    /**
     * The location of this part under the given node or variable, for example "rule1.filteringPredicate".
     */
    public String asLocation(String parent)
    {
        return parent + "." + name;
    }
}
