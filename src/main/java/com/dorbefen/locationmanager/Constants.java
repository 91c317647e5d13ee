package com.dorbefen.locationmanager;

public class Constants
{
}
