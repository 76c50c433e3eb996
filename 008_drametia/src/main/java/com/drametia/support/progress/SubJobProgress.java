package com.drametia.support.progress;

public class SubJobProgress implements IProgressTool {

}
