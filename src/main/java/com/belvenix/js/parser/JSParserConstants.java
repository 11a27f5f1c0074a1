package com.belvenix.js.parser;

/**
 * Token literal values and constants.
 */



public interface JSParserConstants {

  /** 
   * End of File.
   * 
   *
   */
  public int EOF = 0;
  
  /**
   * RegularExpression Id.
   * 
   */
  public int NON_PARSEABLE = 7;
  
  
  /**
   * RegularExpression Id.
   */
  public int VAR = 9;
  
  /**
   * RegularExpression Id.
   */
  public int SINGLE_LINE_COMMENT = 13;
  
  /**
   * RegularExpression Id.
   */
  public int FORMAL_COMMENT = 14;
  
  /**
   * RegularExpression Id.
   */
  public int MULTI_LINE_COMMENT = 15;
  
  /**
   * RegularExpression Id.
   */
  public int NULL_LITERAL = 17;
  
  /**
   * RegularExpression Id.
   */
  public int BOOLEAN_LITERAL = 18;
  
  /**
   * RegularExpression Id.
   */
  public int INTEGER_LITERAL = 19;
  
  /**
   * RegularExpression Id.
   */
  public int FLOATING_POINT_LITERAL = 20;
  
  /**
   * RegularExpression Id.
   */
  public int EXPONENT = 21;
  
  /**
   * RegularExpression Id.
   */
  public int DECIMAL_LITERAL = 22;
  
  /**
   * RegularExpression Id.
   */
  public int HEX_CHAR = 23;
  
  /**
   * RegularExpression Id.
   */
  public int STRING_LITERAL = 24;
  
  /**
   * RegularExpression Id.
   */
  public int DOUBLE_STRING_LITERAL = 25;
  
  /**
   * RegularExpression Id.
   */
  public int SINGLE_STRING_LITERAL = 26;
  
  /**
   * RegularExpression Id.
   */
  public int IDENTIFIER = 27;
  
  /**
   * RegularExpression Id.
   */
  public int LETTER = 28;
  
  /**
   * RegularExpression Id.
   */
  public int VALID_OTHER = 29;
  
  /**
   * RegularExpression Id.
   */
  public int DIGIT = 30;

  /**
   * Lexical state.
   */
  public int DEFAULT = 0;
  
  /**
   * Lexical state.
   */
  public int IN_NON_PARSEABLE = 1;
  
  /**
   * Lexical state.
   */
  public int IN_SINGLE_LINE_COMMENT = 2;
  
  /**
   * Lexical state.
   */
  public int IN_FORMAL_COMMENT = 3;
  
  /**
   * Lexical state.
   */
  public int IN_MULTI_LINE_COMMENT = 4;

  /**
   * Literal token values.
   */
  public String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"//<STOP PARSING\"",
    "\"//>START PARSING\"",
    "<token of kind 8>",
    "\"var\"",
    "\"//\"",
    "<token of kind 11>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 16>",
    "\"null\"",
    "<BOOLEAN_LITERAL>",
    "<INTEGER_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<DECIMAL_LITERAL>",
    "<HEX_CHAR>",
    "<STRING_LITERAL>",
    "<DOUBLE_STRING_LITERAL>",
    "<SINGLE_STRING_LITERAL>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<VALID_OTHER>",
    "<DIGIT>",
    "\"=\"",
    "\";\"",
    "\"[\"",
    "\",\"",
    "\"]\"",
    "\"{\"",
    "\"}\"",
    "\":\"",
    "\"-\"",
  };

}
