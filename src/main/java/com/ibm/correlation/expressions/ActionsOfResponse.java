package com.ibm.correlation.expressions;

import com.ibm.correlation.rules.ResponseInfo;

import java.util.List;

/**
 * The actions, in order, of one response of a rule.
 */
public class ActionsOfResponse
{
    private final ResponseInfo responseType;
    private final List actions;

    /**
     * @param actions the ActionFragments of the response
     */
    public ActionsOfResponse(ResponseInfo responseType, List actions)
    {
        this.responseType = responseType;
        this.actions = actions;
    }

    public ResponseInfo getResponseType()
    {
        return responseType;
    }

    public List getActions()
    {
        return actions;
    }
}
