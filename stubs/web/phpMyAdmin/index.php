<?php
// Placeholder for the phpMyAdmin download that the web stand-in serves
echo "phpMyAdmin placeholder on " . $_SERVER["SERVER_PORT"];
