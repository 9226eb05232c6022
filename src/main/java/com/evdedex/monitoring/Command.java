package com.evdedex.monitoring;

public interface Command {

    void execute();
}
