package com.milerel.kclientlibv50;

/**
 * What an expression is evaluated with: the project's variables and the error state.
 */
public class TempVars {
    public ErrorInfo errorState;
    public String subProjectPrefix;
    public double[] variaveisProject;
    public String[] variaveisStringProject;
}
