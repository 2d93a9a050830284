package com.dorrovio.sps.Util;

//Contenedor general de valores de una opción en un SELECT o un MULTIPLE
//SELECT
public class SelectValue {
	private String visualString=null;
	private String value=null;

	public String getValue(){
		return value;
	}

	public String getVisualString(){
		return visualString;
	}

	public void setValue(String value){
		this.value=value;
	}

	public void setVisualString(String visualString){
		this.visualString=visualString;
	}

	public SelectValue(){
	}

	public SelectValue(String pVisualString, String pValue){
		visualString=pVisualString;
		value=pValue;
	}
}
