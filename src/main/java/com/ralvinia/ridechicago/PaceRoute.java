/*
 * One route row. toString shows the number, then the name, for example "5 - Main".
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class PaceRoute implements Serializable {
  public int RouteID;
  public int RouteNumber;
  public String RouteName;
  
  @Override
  public String toString() {
    return (Integer.toString(RouteNumber) + " - " + RouteName); 
  }
}
