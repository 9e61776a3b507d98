<?php
// Placeholder for the adminer download that the web stand-in serves
echo "adminer placeholder on " . $_SERVER["SERVER_PORT"];
